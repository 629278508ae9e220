package com.vmware.view.client.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.cdk.UrlLabel;
import com.vmware.view.client.android.util.Utility;

/**
 * Screen that shows the broker address with a security indicator, or, after the tooltip icon is
 * tapped, a text explanation of the connection's trust level.
 */
public class ServerInfoActivity extends BaseActivity implements View.OnClickListener {
  private UrlLabel urlLabel;
  protected TextView brokerUrlView;
  protected TextView brokerUrlPrefixView;
  protected TextView brokerUrlPrefixSlashView;
  protected ImageView secureIndicator;
  protected ImageView toolTipIcon;
  protected ColorStateList defaultTextColors;
  protected boolean tooltipShown = false;

  /**
   * Static, so every instance shares the value, and each call to initViews overwrites it from its
   * own intent (0 when the extra is absent).
   */
  protected static int returnFrom;

  protected void initViews() {
    brokerUrlView = findViewById(R.id.broker_url);
    brokerUrlPrefixView = findViewById(R.id.broker_url_prefix);
    brokerUrlPrefixSlashView = findViewById(R.id.broker_url_prefix_slash);
    secureIndicator = findViewById(R.id.secure_indicator);
    toolTipIcon = findViewById(R.id.tool_tip);

    Intent intent = getIntent();
    boolean hideServerInformation =
       intent.getBooleanExtra("EXTRA_HIDE_SERVER_INFORMATION", false);
    returnFrom = intent.getIntExtra("EXTRA_RETURN_FROM", 0);

    // When hidden, no click listener is set and defaultTextColors stays null, so the tooltip path
    // never runs for this screen.
    if (hideServerInformation) {
      brokerUrlView.setVisibility(View.INVISIBLE);
      brokerUrlPrefixView.setVisibility(View.INVISIBLE);
      brokerUrlPrefixSlashView.setVisibility(View.INVISIBLE);
      secureIndicator.setVisibility(View.INVISIBLE);
      toolTipIcon.setVisibility(View.INVISIBLE);
    } else {
      // Remember the original prefix text colors.
      defaultTextColors = brokerUrlPrefixView.getTextColors();
      toolTipIcon.setOnClickListener(this);
      AuthInfo authInfo = (AuthInfo) intent.getSerializableExtra(
          "com.vmware.view.client.android.cdk.authInfo.AuthInfo");
      // The AuthInfo extra must be present; updateSecurityIndicators dereferences it without a
      // check.
      updateSecurityIndicators(authInfo, false);
    }
  }

  /**
   * Returns the cached label when the field is set, otherwise a new label built from the given URL
   * on every call.
   */
  public UrlLabel getUrlLabel(String brokerUrl) {
    return urlLabel != null ? urlLabel : new UrlLabel(brokerUrl);
  }

  /**
   * Update the security indicators based on the state of the Virtual Trust.
   *
   * This is meant to be run from the UI thread.
   *
   * @param authInfo is the (possibly partially-complete) authentication info. Must be non-null
   */
  protected void updateSecurityIndicators(AuthInfo authInfo,
                                          boolean showTooltip) {
    // Check if the server url is in virtual trust.
    boolean trusted = DatabaseAdapter.isTrusted(this, authInfo.brokerUrl);
    // When the preference is absent, the allow-confirmation mode is assumed.
    int securityMode = Utility.getAppSharedPreferences(this)
        .getInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);

    // Three levels, checked in order: virtual trust (ignored in insecure mode), user-confirmed
    // certificate (only in allow-confirmation mode), otherwise not secure.
    if (showTooltip) {
      if (trusted && Ssl.VERIFICATION_MODE_INSECURITY != securityMode) {
        /*
         * display the secure connection message on the tooltip if the
         * server is in virtual trust
         */
        brokerUrlPrefixView.setText(R.string.virtual_trust_indicator_tooltip_secure);
      } else {
        // check the certificate status
        if (Ssl.ERROR_USER_CONFIRMED == authInfo.peerCertificatesErrorCode &&
          Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION == securityMode) {
          /*
           * display the partially trusted connection message on the tooltip
           * if the certificate was confirmed by user
           */
          brokerUrlPrefixView
              .setText(R.string.virtual_trust_indicator_tooltip_partially_trusted);
        } else {
          /*
           * display the not secure connection message on the tooltip
           */
          brokerUrlPrefixView.setText(R.string.virtual_trust_indicator_tooltip_not_secure);
        }
      }
      // The non-tooltip untrusted branch turns the prefix red and struck through; this resets
      // both, because the prefix view is reused for the tooltip message.
      brokerUrlPrefixView.setTextColor(defaultTextColors);
      brokerUrlPrefixView.setPaintFlags((brokerUrlPrefixView.getPaintFlags()
          & ~Paint.STRIKE_THRU_TEXT_FLAG));
      // Clearing these leaves only the message visible; the indicator image keeps its last state.
      brokerUrlPrefixSlashView.setText("");
      brokerUrlView.setText("");
    } else {
      UrlLabel label = getUrlLabel(authInfo.brokerUrl);
      label.updateLabel();
      // The scheme text comes from the label, not from the trust level; trust is shown only by
      // color and icon.
      String prefix = (label.getSecure() ? "https" : "http");
      brokerUrlPrefixView.setText(prefix);
      brokerUrlPrefixSlashView.setText("://");
      brokerUrlView.setText(label.getHostname());
      if (trusted && Ssl.VERIFICATION_MODE_INSECURITY != securityMode) {
        /*
         * display green text and check shield if the server is in virtual trust
         * to indicate "secure connection"
         */
        int trustedColor = getResources().getColor(R.color.trusted_host);
        brokerUrlPrefixView.setTextColor(trustedColor);
        secureIndicator.setImageResource(R.drawable.security_good);
      } else {
        // check the certificate Confirmed by user
        if (Ssl.ERROR_USER_CONFIRMED == authInfo.peerCertificatesErrorCode &&
          Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION == securityMode) {
          /*
           * display an exclamation mark if the certificate was
           * confirmed by user to indicate "Partially Trusted connection"
           */
          secureIndicator.setImageResource(R.drawable.security_alert);
        } else {
          /*
           * display cross shield if the server is not in virtual
           * trust to indicate "not secure connection"
           */
          secureIndicator.setImageResource(R.drawable.security_error);
        }
        // red, struck-through prefix for connections that are not fully trusted
        int untrustedColor = Color.RED;
        brokerUrlPrefixView.setTextColor(untrustedColor);
        brokerUrlPrefixView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG
            | brokerUrlPrefixView.getPaintFlags());
      }
    }
  }

  /**
   * Any other returnFrom value, including the default 0, falls through to normal back handling.
   */
  @Override
  public void onBackPressed() {
    /* When returnFrom is 25, the result is set to 4001 and the
     * activity finishes; otherwise the default back handling runs.
     */
    if (returnFrom == 25) {
      setResult(4001, getIntent());
      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.tool_tip) {
      // Each tap flips between the address view and the tooltip message.
      tooltipShown = !tooltipShown;
      updateSecurityIndicators(
          (AuthInfo) getIntent().getSerializableExtra(
              "com.vmware.view.client.android.cdk.authInfo.AuthInfo"),
              tooltipShown);
    }
  }
}
