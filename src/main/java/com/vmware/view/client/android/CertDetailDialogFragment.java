/*
 * Shows a non-cancelable alert with a certificate's subject and issuer names, validity dates,
 * public key and fingerprint, under a general certificate-error warning. The certificate comes
 * from the fragment arguments under EXTRA_CERTIFICATE. onCreateDialog inflates the layout and adds
 * the warning, then calls populateCertificateViews to fill the fields before it builds the dialog.
 * A fingerprint passed in EXTRA_CERT_FINGERPRINT is shown as given; otherwise encodeFingerprint
 * computes one. The OK button reports the close through the callback given to newInstance.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vmware.view.client.android.util.Utility;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

public class CertDetailDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Set only by newInstance and never stored in the arguments, so a fragment the system
     * recreates has it null; the OK handler checks for that before calling it.
     */
    private CertDialogCallback callback;

    /**
     * Hashes the certificate's encoded bytes, upper-cases the text and splits it into
     * space-separated pairs, so "ab12cd" becomes "AB 12 CD". If the certificate cannot be encoded,
     * it logs a warning and returns null, and the caller then leaves the fingerprint view unset.
     */
    private static String encodeFingerprint(Certificate certificate) {
        String sha1FingerPrint = null;
        try {
            sha1FingerPrint = Utility.sha1Hex(certificate.getEncoded());
            sha1FingerPrint = sha1FingerPrint.toUpperCase();
            // "$0 " appends a space after each two-character match; trim removes the one left
            // after the last pair.
            sha1FingerPrint = sha1FingerPrint.replaceAll("(.{2})", "$0 ").trim();
        } catch (CertificateEncodingException e) {
            Logger.warnWithThrowable("CertDetailDialogFragment", "Error when getting encoded format of the certificate", e);
        }
        return sha1FingerPrint;
    }

    /**
     * Marks the fragment non-cancelable, so the dialog closes only through OK. The caller still
     * has to attach arguments holding EXTRA_CERTIFICATE before it is shown, because
     * populateCertificateViews reads them with no null check.
     */
    public static CertDetailDialogFragment newInstance(CertDialogCallback callback) {
        CertDetailDialogFragment f = new CertDetailDialogFragment();
        f.setCancelable(false);
        f.callback = callback;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.fragment.app.FragmentActivity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater factory = LayoutInflater.from(context);

        View contentView = factory.inflate(R.layout.certificate_view, null);
        builder.setIcon(R.drawable.certificate_view);
        builder.setTitle(R.string.certificate_view_title);
        builder.setCancelable(false);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onDismissed();
                }
            }
        });

        // With the placeholder passed as root, inflate attaches the warning layout to it and
        // returns the placeholder itself. The cast to LinearLayout and the following lookup
        // therefore both act on the placeholder.
        LinearLayout parent = (LinearLayout) contentView.findViewById(R.id.placeholder);
        parent = (LinearLayout) factory.inflate(R.layout.certificate_warning, parent);
        TextView warning = (TextView) parent.findViewById(R.id.warning);
        warning.setText(R.string.certificate_error_message_general);

        populateCertificateViews(contentView);
        return builder.create();
    }

    /**
     * Returns early, leaving every field as the layout defines it, unless the argument is an
     * X509Certificate. Names, dates and the fingerprint are set only when both the value and its
     * view exist, so a layout that lacks one of these views still works.
     */
    protected void populateCertificateViews(View contentView) {

        Bundle args = getArguments();
        Certificate certificate = (Certificate) args.getSerializable("EXTRA_CERTIFICATE");
        if (!(certificate instanceof X509Certificate)) {
            return;
        }
        X509Certificate x509Certificate = (X509Certificate) certificate;

        SslCertificate sslCertificate = new SslCertificate(x509Certificate);
        SslCertificate.DName issuedTo = sslCertificate.getIssuedTo();
        SslCertificate.DName issuedBy = sslCertificate.getIssuedBy();

        Date issuedOn = sslCertificate.getValidNotBeforeDate();
        Date expiresOn = sslCertificate.getValidNotAfterDate();

        // Dates use the long style of the configured locale, so the displayed text follows the
        // device language.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG,
                getResources().getConfiguration().locale);

        if (issuedTo != null) {
            TextView tv = contentView.findViewById(R.id.to_common);
            TextView to_org = contentView.findViewById(R.id.to_org);
            TextView to_org_unit = contentView.findViewById(R.id.to_org_unit);
            if (tv != null) {
                String cn = issuedTo.getCName();
                tv.setText(cn);
            }
            if (to_org != null) {
                to_org.setText(issuedTo.getOName());
            }
            if (to_org_unit != null) {
                to_org_unit.setText(issuedTo.getUName());
            }
        }

        if (issuedBy != null) {
            TextView by_common_tv = contentView.findViewById(R.id.by_common);
            TextView by_org_tv = contentView.findViewById(R.id.by_org);
            TextView by_org_unit_tv = contentView.findViewById(R.id.by_org_unit);
            if (by_common_tv != null) {
                by_common_tv.setText(issuedBy.getCName());
            }
            if (by_org_tv != null) {
                by_org_tv.setText(issuedBy.getOName());
            }
            if (by_org_unit_tv != null) {
                by_org_unit_tv.setText(issuedBy.getUName());
            }
        }

        if (issuedOn != null) {
            TextView issued_tv = contentView.findViewById(R.id.issued_on);
            if (issued_tv != null) {
                issued_tv.setText(dateFormat.format(issuedOn));
            }
        }

        if (expiresOn != null) {
            TextView expired_tv = contentView.findViewById(R.id.expires_on);
            if (expired_tv != null) {
                expired_tv.setText(dateFormat.format(expiresOn));
            }
        }

        TextView key_tv = contentView.findViewById(R.id.key_string);
        if (key_tv != null) {
            // Shows the public key's toString text, whose form depends on the key implementation.
            key_tv.setText(x509Certificate.getPublicKey().toString());
        }

        TextView fingerprint_tv = contentView.findViewById(R.id.fingerprint_string);
        String fingerprintStr;
        // Uses containsKey rather than a null test, so a key stored with a null value yields null
        // here: no fingerprint is computed and the view stays unset.
        if (args.containsKey("EXTRA_CERT_FINGERPRINT")) {
            fingerprintStr = args.getString("EXTRA_CERT_FINGERPRINT");
        } else {
            fingerprintStr = encodeFingerprint(certificate);
        }
        if (fingerprint_tv != null && fingerprintStr != null) {
            fingerprint_tv.setText(fingerprintStr);
        }
    }

    /**
     * Implemented by the host to learn that OK closed the dialog.
     */
    public interface CertDialogCallback {
        void onDismissed();
    }
}
