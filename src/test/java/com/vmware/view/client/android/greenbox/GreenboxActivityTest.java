/*
 * Runs GreenboxActivity against a local WebPortalServer, with the device reported as having a
 * secure lock screen. Each test opens the activity on the portal's catalog URL. It then steers the
 * web view by handing links to its WebViewClient and polling the last loaded URL. One test checks
 * that accepting one server's certificate does not pass another server on the same host without a
 * new SSL error dialog. The other follows the registration callback, the ICA download with the
 * session cookie, the launch-link hand-off and a later sign-in with the stored device key.
 */
package com.vmware.view.client.android.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import org.robolectric.RuntimeEnvironment;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.ServerSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The web portal screen against the portal stand-in: a device with a lock screen registers
 * through the portal's registration page, signs in, is shown the portal, opens an ICA app with a
 * file fetched with its session and hands a launch link back to its caller; opened again with an expired session it signs in with its device key.
 */
@RunWith(RobolectricTestRunner.class)
public class GreenboxActivityTest {
   /**
    * Started afresh for each test and stopped in tearDown; a test that swaps in another server
    * must keep it in this field so it is stopped too.
    */
   private WebPortalServer portal;
   private String url;

   @Before
   public void setUp() throws Exception {
      portal = new WebPortalServer();
      // open() reads this field, so a test that changes the portal must reset it before opening.
      url = portal.origin() + "/catalog";
      Context context = RuntimeEnvironment.getApplication();
      // The shadowed KeyguardManager reports a secure device for the whole test.
      shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
         .setIsDeviceSecure(true);
   }

   @After
   public void tearDown() {
      portal.stop();
   }

   /**
    * setup() takes the activity through create, start and resume before returning it.
    */
   private GreenboxActivity open() {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                                 GreenboxActivity.class)
         .putExtra("com.vmware.view.client.android.EXTRA_URL", url)
         .putExtra("com.vmware.view.client.android.SetParentActivity", false);
      ActivityController<GreenboxActivity> controller =
         Robolectric.buildActivity(GreenboxActivity.class, intent);
      return controller.setup().get();
   }

   /**
    * Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper each round so work
    * posted to it runs; the final assertTrue fails the test if the condition never held.
    */
   private static void waitFor(BooleanSupplier condition) throws InterruptedException {
      for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
         Thread.sleep(25);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
   }

   /**
    * Hands a link to the activity's WebViewClient as a main-frame GET redirect without a user
    * gesture; true means the client handled the link itself instead of letting the web view load
    * it.
    */
   private static boolean follow(WebView webView, final String link) {
      WebViewClient client = shadowOf(webView).getWebViewClient();
      return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
         public Uri getUrl() { return Uri.parse(link); }
         public boolean isForMainFrame() { return true; }
         public boolean isRedirect() { return true; }
         public boolean hasGesture() { return false; }
         public String getMethod() { return "GET"; }
         public Map<String, String> getRequestHeaders() { return null; }
      });
   }

   /**
    * String.valueOf turns a missing URL into the text "null", so the startsWith and equals checks
    * fail instead of throwing.
    */
   private static String loaded(WebView webView) {
      return String.valueOf(shadowOf(webView).getLastLoadedUrl());
   }

   /** The portal's own self-signed certificate, kept in certs/NAME.p12.b64 (resources are filtered). */
   private static SSLContext tls(String name) throws Exception {
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = GreenboxActivityTest.class.getResourceAsStream("/certs/" + name + ".p12.b64")) {
         store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(in.readAllBytes())),
                    "changeit".toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, "changeit".toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
   }

   /** An app that opens ICA files, as the device would have. */
   private static void addIcaApp(GreenboxActivity activity) {
      // Registers a resolvable activity for ACTION_VIEW with the application/x-ica type, so a
      // query for that intent finds one.
      ResolveInfo icaApp = new ResolveInfo();
      icaApp.activityInfo = new ActivityInfo();
      icaApp.activityInfo.packageName = "ica.viewer";
      icaApp.activityInfo.name = "ica.viewer.Launch";
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
         new Intent(Intent.ACTION_VIEW).setType("application/x-ica"), icaApp);
   }

   /**
    * Null until the activity adds a dialog fragment under that tag.
    */
   private static DialogFragment sslError(GreenboxActivity activity) {
      return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_SSL_ERROR");
   }

   @Test
   public void anAcceptedCertificateIsNotTakenForAnotherOneOfTheSameHost() throws Exception {
      // The default portal is replaced by one serving the portal-a certificate, and url is reset
      // before open() reads it.
      portal.stop();
      portal = new WebPortalServer(tls("portal-a"));
      url = portal.origin() + "/catalog";
      GreenboxActivity activity = open();
      waitFor(() -> sslError(activity) != null);
      ((AlertDialog) sslError(activity).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      WebView webView = activity.findViewById(R.id.webview);
      // Accepting the certificate lets loading go on to the registration page.
      waitFor(() -> loaded(webView).startsWith(portal.origin() + "/SAAS/API/1.0/GET/user/devices/register?"));

      // Another server on the same host, with a certificate of its own.
      WebPortalServer other = new WebPortalServer(tls("portal-b"));
      // The ICA handler is added so that following the link reaches the other server, whose
      // certificate must bring up the dialog again.
      addIcaApp(activity);
      assertTrue(follow(webView, other.origin() + "/apps/Notes.ica"));
      waitFor(() -> sslError(activity) != null);
      other.stop();
   }

   @Test
   public void registersSignsInShowsThePortalAndHandsOnALaunchLink() throws Exception {
      GreenboxActivity activity = open();
      WebView webView = activity.findViewById(R.id.webview);
      String register = portal.origin() + "/SAAS/API/1.0/GET/user/devices/register?";
      waitFor(() -> loaded(webView).startsWith(register));

      // The registration page redirects to the app's callback, as the web view would show it.
      HttpURLConnection page = (HttpURLConnection) new URL(loaded(webView)).openConnection();
      page.setInstanceFollowRedirects(false);
      assertEquals(302, page.getResponseCode());
      assertTrue(follow(webView, page.getHeaderField("Location")));

      // The catalog URL loading marks the end of registration and sign-in.
      waitFor(() -> loaded(webView).equals(url));
      // The saved server info must hold a valid session with a device key the portal issued, and
      // the cookie store must carry that session as the HZN cookie for the portal.
      ServerInfo info = ServerSettings.getServerInfo(activity, url);
      assertTrue(info.hasValidSession());
      assertTrue(portal.deviceKeys.containsKey(info.deviceKey));
      assertEquals("HZN=" + info.sessionKey,
                   CookieManager.getInstance().getCookie(portal.origin()));

      // An ICA link is fetched with the portal's cookie and handed to the app that opens ICA files.
      addIcaApp(activity);
      // The started activity's data names a file in the external cache dir whose text contains the
      // link's path, showing that the download went through.
      assertTrue(follow(webView, portal.origin() + "/apps/Notes.ica"));
      waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      Intent launch = shadowOf(activity).getNextStartedActivity();
      assertEquals("application/x-ica", launch.getType());
      assertTrue(new String(Files.readAllBytes(
         new File(activity.getExternalCacheDir(), launch.getData().getLastPathSegment()).toPath()),
         StandardCharsets.UTF_8).contains("/apps/Notes.ica"));

      // A vmware-view link ends the screen with result code 3 and the link as the result's data.
      assertTrue(follow(webView, "vmware-view://desktop.example/Office?action=start-session"));
      assertTrue(activity.isFinishing());
      assertEquals(3, shadowOf(activity).getResultCode());
      assertEquals("vmware-view", shadowOf(activity).getResultIntent().getData().getScheme());

      // Next time, with the session expired, the device key signs in again.
      ServerSettings.saveSession(activity, url, info.sessionKey, 0, info.deviceKey);
      CookieManager.getInstance().removeAllCookie();
      GreenboxActivity again = open();
      WebView view = again.findViewById(R.id.webview);
      waitFor(() -> loaded(view).equals(url));
      String newSession = ServerSettings.getServerInfo(again, url).sessionKey;
      assertTrue(!newSession.equals(info.sessionKey) && portal.sessionKeys.containsKey(newSession));
   }
}
