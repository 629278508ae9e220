/*
 * Checks SmartcardPrompt on its own: a certificate placed in the application's serverCertificates,
 * a PIN typed into the prompt, and the AuthInfo handed back as its result, along with the cancel
 * path. The prompt is built straight from an intent that carries the AuthInfo under the shared
 * extra key, so no host activity takes part, and the PIN is read back from CredentialStore, not
 * from the result.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The smart card prompt: a certificate from the list and its PIN out. Needs the stand-in of
 * SmartcardManager's native library.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartcardPromptTest {
    /**
     * Extra key under which the prompt reads its AuthInfo and returns the answered one; it must
     * match the key SmartcardPrompt uses.
     */
    private static final String AUTH = "com.vmware.view.client.android.cdk.authInfo.AuthInfo";

    private static Intent prompt(AuthInfo authInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartcardPrompt.class);
        intent.putExtra(AUTH, authInfo);
        return intent;
    }

    private static AuthInfo authInfo(int type) {
        AuthInfo authInfo = new AuthInfo();
        authInfo.authInfoType = type;
        authInfo.brokerUrl = "https://view.example.com";
        return authInfo;
    }

    @Test
    public void smartcardPromptReturnsThePickedCertificateAndThePin() throws Exception {
        X509Certificate cert;
        try (InputStream in = getClass().getResourceAsStream("/certs/smartcard-user.pem")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        ((VMwareViewApplication) RuntimeEnvironment.getApplication()).serverCertificates =
                new X509Certificate[] {cert};
        // The same intent serves the cancelled prompt below as well.
        Intent intent = prompt(authInfo(AuthInfo.TYPE_CERT_AUTH));

        SmartcardPrompt activity = Robolectric.buildActivity(SmartcardPrompt.class, intent).setup().get();
        // Connect with the PIN field still empty is refused with the invalid-PIN message.
        activity.findViewById(R.id.button_connect).performClick();
        assertEquals(activity.getString(R.string.invalid_pin),
                ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
        ((EditText) activity.findViewById(R.id.smartcard_pin)).setText("123456");
        activity.findViewById(R.id.button_connect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AuthInfo answer = (AuthInfo) shadowOf(activity).getResultIntent().getSerializableExtra(AUTH);
        // certificateIndex 0 is the position of the picked certificate in serverCertificates,
        // whose only entry is cert.
        assertEquals(0, answer.certificateIndex);
        assertEquals(cert, answer.certificate);
        // The typed PIN is found in CredentialStore slot 0 as its UTF-8 bytes.
        assertArrayEquals("123456".getBytes(StandardCharsets.UTF_8),
                CredentialStore.getInstance().getBytes(0));

        // cancelling signs in without a certificate
        SmartcardPrompt cancelled = Robolectric.buildActivity(SmartcardPrompt.class, intent).setup().get();
        cancelled.findViewById(R.id.button_cancel).performClick();
        answer = (AuthInfo) shadowOf(cancelled).getResultIntent().getSerializableExtra(AUTH);
        assertEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
        // Cancel still ends with RESULT_OK, and index -1 with a null certificate marks the choice
        // of no certificate.
        assertEquals(-1, answer.certificateIndex);
        assertNull(answer.certificate);
    }
}
