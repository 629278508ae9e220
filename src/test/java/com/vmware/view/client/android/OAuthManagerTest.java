/*
 * Drives the browser sign-in round trip inside a Robolectric activity. startLogin is expected to
 * open an ACTION_VIEW intent at the saved server's endpoint. handleCallback is expected to accept
 * only a redirect whose state carries a value that startLogin actually sent. The callback helper
 * builds such redirects by wrapping the sent state, a domain and a version in base64-encoded JSON.
 * setUp resets the DatabaseAdapter singleton and installs a new Client as the active client before
 * each test.
 */
package com.vmware.view.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.vmware.view.client.android.cdk.AuthInfo;
import com.vmware.view.client.android.cdk.Client;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/**
 * Browser sign-in: the Custom Tab request built from the saved server, and the redirect callback
 * checked against the pending state.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthManagerTest {
    private static final String SERVER = "https://view.example.com:8443";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes DatabaseAdapter build a new one on this test's
        // application, so servers saved by earlier tests are not seen.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClientRegistry.getInstance().setActiveClient(new Client());
    }

    /**
     * NO_WRAP keeps line breaks out of the encoded text, so it can be used directly as a query
     * parameter value.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Builds the redirect a server would send: the code as given, and the state as base64 of JSON
     * such as {"state":sentState,"domain":"CORP","v":2}.
     */
    private static Uri callback(String code, String sentState, String domain) throws Exception {
        JSONObject json = new JSONObject().put("state", sentState).put("domain", domain).put("v", 2);
        return Uri.parse("vmware-view://redirect").buildUpon().appendQueryParameter("code", code)
                .appendQueryParameter("state", b64(json.toString())).build();
    }

    @Test
    public void signInOpensTheEndpointAndAcceptsItsCallbackOnce() throws Exception {
        DatabaseAdapter.addServer(activity, SERVER, "Office", false);
        DatabaseAdapter.setPrivateMode(activity, SERVER, true);
        AuthInfo authInfo = new AuthInfo();
        authInfo.codeChallenge = "abc";
        authInfo.codeChallengeMethod = "S256";

        OAuthManager.getInstance().startLogin(activity, SERVER, authInfo, true, null);

        // startLogin launches the tab through the activity, so the shadow records it as the next
        // started activity.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        Uri sent = tab.getData();
        assertEquals("https://view.example.com:8443/appblast/endpoint",
                sent.buildUpon().clearQuery().build().toString());
        assertEquals("vmware-view://redirect", sent.getQueryParameter("redirect_url"));
        // the saved private mode asks for a fresh login, ahead of the account selection
        assertEquals("login", sent.getQueryParameter("prompt"));
        assertEquals("abc", sent.getQueryParameter("code_challenge"));

        AuthInfo other = new AuthInfo();
        // The inner state here was never issued by startLogin, so the callback is answered with
        // IGNORE.
        assertEquals(OAuthManager.AuthResult.IGNORE, OAuthManager.getInstance()
                .handleCallback(activity, callback("code1", b64("forged"), "CORP"), other, SERVER));

        OAuthManager.getInstance().startLogin(activity, SERVER, authInfo, false, null);
        // The state is read back from this start's URL, so the answer echoes exactly what was
        // sent.
        String state = shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("state");
        Uri answer = callback("code1", state, "CORP");
        assertEquals(OAuthManager.AuthResult.SUCCEED,
                OAuthManager.getInstance().handleCallback(activity, answer, authInfo, SERVER));
        // On success the code becomes the secret bytes, and the domain and version are taken from
        // the decoded state JSON.
        assertArrayEquals("code1".getBytes(StandardCharsets.UTF_8), authInfo.secret);
        assertEquals("CORP", authInfo.domain);
        assertEquals(2, authInfo.version);
        assertTrue(authInfo.publicClient);
        // The domain is also kept for the server, so getDomain returns it afterwards.
        assertEquals("CORP", OAuthManager.getInstance().getDomain(activity, SERVER));

        // a state is accepted once
        assertEquals(OAuthManager.AuthResult.IGNORE,
                OAuthManager.getInstance().handleCallback(activity, answer, new AuthInfo(), SERVER));
    }
}
