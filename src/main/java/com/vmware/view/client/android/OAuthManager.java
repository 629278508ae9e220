/*
 * Drives a browser sign-in through custom tabs and turns the redirect back into credentials.
 * startLogin stores a random per-process state string in the shared singleton and opens the
 * broker's endpoint with it. handleCallback later checks the returned state against that pending
 * value, fills the AuthInfo from the returned code and JSON, and submits it to the active client.
 * Broker records in the database supply the domain and the private-mode flag, and they also hold
 * the refresh token after encryption.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.UrlLabel;

import app.task.KeyStoreUtil;

import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

public class OAuthManager {
    private static OAuthManager instance;
    /**
     * Set by startLogin and compared in handleCallback. A second startLogin before the callback
     * overwrites it, so only the latest login's redirect can match.
     */
    private String pendingState;
    public enum AuthResult {
        IGNORE, SUCCEED, FAIL
    }
    protected OAuthManager() {
    }

    /**
     * Opens the given URL unchanged in a custom tab; no local state is cleared.
     */
    public static void signOut(Context context, String stringUrl) {
        Uri authUri = Uri.parse(stringUrl).buildUpon().build();
        String message = "Jumping to Titan auth endpoint to sign out " + authUri.toString();
        Logger.debug("OAuthManager", message);
        launchCustomTab(context, authUri);
    }

    /**
     * Lazily creates the single shared instance; the method is synchronized so concurrent first
     * calls get the same object.
     */
    public static synchronized OAuthManager getInstance() {
        if (instance == null) {
            instance = new OAuthManager();
        }
        return instance;
    }

    /**
     * Custom tab with a hidden title, an auto-hiding URL bar, sharing off, the back icon as the
     * close button, and the accent color on both toolbars.
     */
    private static void launchCustomTab(Context context, Uri uri) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setShowTitle(false);
        intentBuilder.setUrlBarHidingEnabled(true);
        intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        Drawable buttonIconDrawable = context.getDrawable(R.drawable.back);
        Bitmap closeButtonDrawableBitmap = drawableToBitmap(buttonIconDrawable);
        intentBuilder.setCloseButtonIcon(closeButtonDrawableBitmap);

        int accentColor = context.getResources().getColor(R.color.color_accent);

        CustomTabColorSchemeParams.Builder schemeParamsBuilder = new CustomTabColorSchemeParams.Builder();
        schemeParamsBuilder.setToolbarColor(accentColor).setSecondaryToolbarColor(accentColor);
        CustomTabColorSchemeParams params = schemeParamsBuilder.build();
        intentBuilder.setDefaultColorSchemeParams(params);
        intentBuilder.build().launchUrl(context, uri);
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB bitmap. The drawable's bounds are
     * saved and restored because drawing needs them changed and the drawable may be shared.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Rect oldBounds = new Rect(drawable.getBounds());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(b));
        drawable.setBounds(oldBounds);
        return b;
    }

    public void startLogin(Context context, String stringUrl, AuthInfo authInfo, boolean accountSelection, String brokerDomain) {
        // The state is the pid, a dash, and a random UUID; pid 4321, for example, gives "4321-"
        // followed by the UUID. The raw string is kept for comparison, while its Base64 form goes
        // into the URL.
        String state = String.format("%s-%s", android.os.Process.myPid(), UUID.randomUUID().toString());
        pendingState = state;
        String stateResult = null;
        try {
            byte[] encoded = state.getBytes("UTF-8");
            stateResult = Base64.encodeToString(encoded, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.warnThrowable("OAuthManager", e);
        }
        UrlLabel serverLabel = new UrlLabel(stringUrl);
        // The endpoint uses only the host and port of the server URL, so host h with port 443
        // yields an https address at h:443 with the /appblast/endpoint path.
        String url = String.format("https://%s:%s/appblast/endpoint", serverLabel.getHostname(), serverLabel.getPort());
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("redirect_url", "vmware-view://redirect").appendQueryParameter("state", stateResult);
        String prompt = null;
        // A private-mode broker forces the login prompt even when account selection was asked for;
        // with neither, no prompt parameter is sent.
        if (requiresLogin(context, stringUrl)) {
            prompt = "login";
        } else if (accountSelection) {
            prompt = "select_account";
        }
        if (!TextUtils.isEmpty(prompt)) {
            uriBuilder.appendQueryParameter("prompt", prompt);
        }
        // A domain from the caller also sets auto=true. Otherwise the stored broker domain, if
        // any, is sent without auto.
        if (!TextUtils.isEmpty(brokerDomain)) {
            uriBuilder.appendQueryParameter("auto", "true");
            uriBuilder.appendQueryParameter("domain", brokerDomain);
        } else {
            String domain = getDomain(context, stringUrl);
            if (!TextUtils.isEmpty(domain)) {
                uriBuilder.appendQueryParameter("domain", domain);
            }
        }

        // The PKCE challenge and its method are sent only as a pair.
        if (!TextUtils.isEmpty(authInfo.codeChallenge) && !TextUtils.isEmpty(authInfo.codeChallengeMethod)) {
            uriBuilder.appendQueryParameter("code_challenge", authInfo.codeChallenge)
                    .appendQueryParameter("code_challenge_method", authInfo.codeChallengeMethod);
        }

        Uri authUri = uriBuilder.build();
        String message = "Jumping to Titan auth endpoint " + authUri.toString();
        Logger.debug("OAuthManager", message);
        launchCustomTab(context, authUri);
    }

    /**
     * Looks up the broker record by server URL and returns null when none exists.
     */
    public String getDomain(Context context, String serverUrl) {
        BrokerInfo broker = DatabaseAdapter.getBrokerInfo(context, "com_vmware_view_client_android_db_server_url", serverUrl);
        if (broker != null) {
            return broker.domain;
        }
        return null;
    }

    /**
     * Returns the private-mode flag of the stored broker record, or false when none exists.
     */
    public boolean requiresLogin(Context context, String serverUrl) {
        BrokerInfo broker = DatabaseAdapter.getBrokerInfo(context, "com_vmware_view_client_android_db_server_url", serverUrl);
        if (broker != null) {
            return broker.privateMode;
        }
        return false;
    }

    /**
     * Checks run in this order: no AuthInfo, an error parameter, a missing code or state, then an
     * undecodable or mismatched state. Only the error case returns FAIL; every other rejection,
     * including any exception while decoding, returns IGNORE.
     */
    public AuthResult handleCallback(Context context, Uri uri, AuthInfo authInfo, String brokerUrl) {
        if (authInfo == null) {
            pendingState = null;
            return AuthResult.IGNORE;
        }
        Uri normalizedUri = uri.normalizeScheme();
        String error = normalizedUri.getQueryParameter("error");
        if (!TextUtils.isEmpty(error)) {
            String errorDescription = normalizedUri.getQueryParameter("error_description");
            String errorSubcode = normalizedUri.getQueryParameter("error_subcode");
            Logger.error("OAuthManager", "Error: The callback URL of the Titan server contains error message.");
            String message = String.format("Error message: Get error from Titan auth endpoint, the error=%s, error_description=%s, and error_subcode=%s"
                    , error, errorDescription, errorSubcode);
            Logger.debug("OAuthManager", message);
            return AuthResult.FAIL;
        }
        String code = normalizedUri.getQueryParameter("code");
        String state = normalizedUri.getQueryParameter("state");
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(state)) {
            pendingState = null;
            return AuthResult.IGNORE;
        }
        // The returned state is Base64 of a JSON object whose "state" field is itself Base64 of
        // the original pid-UUID string, so two decodes are needed before the comparison.
        try {
            byte[] encoded = state.getBytes("UTF-8");
            String decoded  = new String(Base64.decode(encoded, Base64.NO_WRAP));
            JSONObject json = new JSONObject(decoded);
            if (!json.has("state")) {
                pendingState = null;
                return AuthResult.IGNORE;
            }
            String stateNode = json.getString("state");
            byte[] encodedNode = stateNode.getBytes("UTF-8");
            String decodedNode = new String(Base64.decode(encodedNode, Base64.NO_WRAP));
            if (!pendingState.equals(decodedNode)) {
                pendingState = null;
                return AuthResult.IGNORE;
            }

            // Cleared before the credentials are used, so the same state cannot be accepted a
            // second time.
            pendingState = null;
            // A domain in the returned state is written into both the AuthInfo and the broker
            // record, so later startLogin calls can send it.
            if (json.has("domain")) {
                String domain = json.getString("domain");
                authInfo.domain = domain;
                DatabaseAdapter.setDomain(context, brokerUrl, domain);
            }
            // A missing or non-integer "v" falls back to version 0.
            try {
                authInfo.version = json.getInt("v");
            } catch (JSONException e) {
                authInfo.version = 0;
            }
            // The code becomes the secret, with the same fixed redirect URI that startLogin sends,
            // and the AuthInfo is then submitted to the active client.
            authInfo.secret = CredentialStore.wrap(code.toCharArray());
            authInfo.redirectUri = "vmware-view://redirect";
            authInfo.publicClient = true;
            ClientRegistry.getInstance().getActiveClient().submitAuthInfo(authInfo);

            return AuthResult.SUCCEED;
        } catch (Exception e) {
            Logger.warnThrowable("OAuthManager", e);
            return AuthResult.IGNORE;
        }
    }

    /**
     * Encrypts the token and stores the two returned parts in the broker record. An empty token or
     * any other part count stores nothing and logs a warning.
     */
    public void saveRefreshToken(Context context, String stringUrl, String refreshToken) {
        if (TextUtils.isEmpty(refreshToken)) {
            Logger.warn("OAuthManager", "RefreshToken is invalid!");
            return;
        }
        Vector<String> refreshTokenData = KeyStoreUtil.encrypt(refreshToken);
        if (refreshTokenData.size() == 2) {
            DatabaseAdapter.setRefreshToken(context, stringUrl, refreshTokenData.get(0), refreshTokenData.get(1));
        } else {
            Logger.warn("OAuthManager", "Fail to save refresh token data!");
        }
    }
}
