package com.vmware.view.client.android.greenbox;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.vmware.view.client.android.BaseActivity;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.ServerSettings;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.greenbox.model.ActivationResult;
import com.vmware.view.client.android.greenbox.model.Session;
import com.vmware.view.client.android.greenbox.request.ActivationRequest;
import com.vmware.view.client.android.greenbox.request.DeviceRegistrationRequest;
import com.vmware.view.client.android.greenbox.request.IcaDownloadRequest;
import com.vmware.view.client.android.greenbox.request.LoginRequest;
import com.vmware.view.client.android.greenbox.request.Request;
import com.vmware.view.client.android.greenbox.request.ServerUrlRequest;
import com.vmware.view.client.android.greenbox.request.UntrustedCertificateException;
import com.vmware.view.client.android.util.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Greenbox Activity class
 *
 */
public class GreenboxActivity extends BaseActivity implements GreenboxDialogFragment.Listener,
      GreenboxWebViewClient.Callback, GreenboxWebViewClient.UiCallback, RequestTask.Listener {
   private GreenboxWebViewClient webViewClient;
   String url;
   private String baseUrl;
   String serverAddress;
   private String oauthCode;
   private HashMap<String, X509Certificate> trustedHosts = new HashMap<String, X509Certificate>();
   private SslErrorDecision sslDecision;

   private boolean menuEnabled = false;

   WebView webView;
   View progressIndicator;
   TextView titleText;

   private Handler handler = new GreenboxHandler(this);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.greenbox);
      initToolbar(true);
      Intent intent = getIntent();
      url = intent.getStringExtra("com.vmware.view.client.android.EXTRA_URL");
      boolean resume = intent.getBooleanExtra("com.vmware.view.client.android.EXTRA_RESUME", false);
      baseUrl = getOrigin(url);
      webView = (WebView)findViewById(R.id.webview);
      webView.clearSslPreferences();
      progressIndicator = findViewById(R.id.view_progress_indicator);
      titleText = (TextView)findViewById(android.R.id.text1);

      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setUserAgentString(buildUserAgent(this, webSettings));
      webViewClient = new GreenboxWebViewClient(this, this);
      webView.setWebViewClient(webViewClient);
      webView.setWebChromeClient(new GreenboxChromeClient(this));
      resumeSession(resume);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);

      if (!menuEnabled) {
         return false;
      }

      getMenuInflater().inflate(R.menu.greenbox, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.menu_option:
         Intent i = new Intent();
         i.putExtra("com.vmware.view.client.android.EXTRA_URL", url);
         setResult(4, i);
         finish();
         break;
      case R.id.menu_disconnect:
         GreenboxDialogFragment dialog = GreenboxDialogFragment.newInstance(this);
         Bundle arguments = new Bundle();
         // Dialog 1: logout confirmation
         arguments.putInt(
            "EXTRA_DIALOG_ID",
            1);
         dialog.setArguments(arguments);
         dialog.show(getSupportFragmentManager(),
            "TAG_LOGOUT_CONFIRM");
         break;
      }
      return true;
   }

   /**
    * Resume a session either through an existing session or a new one.
    *
    * @param resumeExisitingSession flag to try resume session
    */
   private void resumeSession(boolean resumeExisitingSession) {
      if (!isDeviceSecure2(this)) {
         // Always reset session if the device has no lock screen
         if (!resumeExisitingSession) {
            clearCookies();
         }
         notifyLoggedIn();
      } else {
         ServerInfo serverInfo = ServerSettings.getServerInfo(this, url);
         if (serverInfo != null && serverInfo.hasValidSession()) {
            Session session = new Session();
            session.setSessionKey(serverInfo.sessionKey);
            setSessionCookie(session);
            notifyLoggedIn();
         } else {
            startTask(this, new ServerUrlRequest(baseUrl));
         }
      }
   }


   /**
    * Builds an user-agent string for greenbox view
    *
    * @param context Android context
    * @param webSettings WebView settings.
    * @return Constructed user agent string.
    */
   private String buildUserAgent(Context context, WebSettings webSettings) {
      final String VMWARE_CLIENT_NAME = "vmwhorizon";
      StringBuilder result = new StringBuilder(webSettings.getUserAgentString());
      result.append(" ").append(VMWARE_CLIENT_NAME).append("/").append(getAppVersion(context));

      return result.toString();
   }

   /**
    * Get an app version string from package manager.
    *
    * @param context
    * @return null if there's no version info available.
    */
   private String getAppVersion(Context context) {
      PackageManager pm = context.getPackageManager();
      String packageName = context.getPackageName();
      String versionString = null;

      try {
         versionString = pm.getPackageInfo(packageName, 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }

      return versionString;
   }

   /**
    * Extract origin from a URL string.
    *
    * @param urlString Url to extract origin from.
    * @return Origin in string
    */
   private String getOrigin(String urlString) {
      Uri uri = Uri.parse(urlString);
      String scheme = uri.getScheme();

      Uri.Builder builder = new Uri.Builder();
      builder.scheme(scheme).encodedAuthority(uri.getEncodedAuthority());
      return builder.toString();
   }

   @Override
   public void onRequestResult(Request task,
                               Object result) {
      if (task instanceof ServerUrlRequest &&
          result instanceof String) {
         serverAddress = (String) result;
         ServerInfo serverInfo = ServerSettings.getServerInfo(this, url);
         if (serverInfo != null && serverInfo.isDeviceRegistered()) {
            startTask(this,
               new LoginRequest(serverAddress, serverInfo.deviceKey));
         } else {
            // Message 1: request device registration
            handler.sendEmptyMessage(1);
         }
      } else if (task instanceof ActivationRequest &&
                 result instanceof ActivationResult) {
         ActivationResult response =
            (ActivationResult)result;
         String key = response.getKey();
         String signature = response.getSignature();
         startTask(this, new DeviceRegistrationRequest(serverAddress, oauthCode, key, signature));
      } else if (task instanceof DeviceRegistrationRequest &&
                 result instanceof Session) {
         onLoginSuccess((Session)result);
      } else if (task instanceof LoginRequest &&
                 result instanceof Session) {
         onLoginSuccess((Session)result);
      } else if (task instanceof IcaDownloadRequest &&
                 result instanceof File) {
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_VIEW);
         intent.setDataAndType(FileProvider.getUriForFile(this,
                                  "com.vmware.view.client.android.fileprovider", (File) result),
                               "application/x-ica");
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         startActivity(intent);
      } else if (result instanceof SSLException) {
         // Extract certificate info if it's a certificate exception
         SSLException sslException = (SSLException) result;
         Throwable cause = sslException.getCause();
         boolean isSelfSigned = false;
         X509Certificate[] certificateChain = null;
         if (cause instanceof UntrustedCertificateException) {
            UntrustedCertificateException certificateException = (UntrustedCertificateException) cause;
            certificateChain = certificateException.getCertificateChain();
            if (certificateException.getCause()
                instanceof CertPathValidatorException &&
                isSelfSigned(certificateChain)) {
               isSelfSigned = true;
            }
         }
         showSslErrorDialog(certificateChain != null, isSelfSigned);
         sslDecision = new CertificateSslDecision(task, this,
            certificateChain != null ? certificateChain[0] : null, isSelfSigned);
      } else {
         switch(task.getStatusCode()) {
         case HttpURLConnection.HTTP_UNAUTHORIZED:
            showSessionTimeout(this);
            break;
         default:
            CharSequence errorMsg = result instanceof Exception ?
               ((Exception) result).getMessage() :
               String.valueOf(task.getStatusCode());
            showConnectionError(this, errorMsg);
            break;
         }
      }
   }

   @Override
   public void onAuthRedirect(String urlString) {
      Uri uri = Uri.parse(urlString);
      String key = uri.getQueryParameter("activation_code");
      oauthCode = uri.getQueryParameter("code");
      startTask(this, new ActivationRequest(serverAddress, key));
   }

   @Override
   public boolean onReceivedSslError(SslError sslError) {
      if (!isTrustedHost(getHost2(sslError.getUrl()), getCertificateFromError(sslError)) &&
          !isSslInsecure(this)) {
         boolean shouldProceed = false;
         X509Certificate certificate = getCertificateFromError(sslError);
         if (sslError.getPrimaryError() == SslError.SSL_UNTRUSTED && certificate != null) {
            shouldProceed = isSelfSigned(new X509Certificate[]{certificate});
         }
         showSslErrorDialog(certificate != null, shouldProceed);
         sslDecision = new WebViewSslDecision(webView, sslError, shouldProceed);
         return false;
      }

      return true;
   }

   @Override
   public void onReceivedError(WebResourceRequest request,
                               WebResourceError error) {
      switch(error.getErrorCode()) {
      case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
      case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
         break;
      case WebViewClient.ERROR_AUTHENTICATION:
         showSessionTimeout(this);
         break;
      default:
         showConnectionError(this, error.getDescription());
         break;
      }
   }

   @Override
   public void onReceivedHttpError(WebResourceRequest request,
                                   WebResourceResponse errorResponse) {
      switch(errorResponse.getStatusCode()) {
      case 401:
         showSessionTimeout(this);
         break;
      default:
         showConnectionError(this, errorResponse.getReasonPhrase());
         break;
      }
   }

   /**
    * Shows session timeout through Toast and starts the session again.
    *
    * @param context Android context
    */
   private void showSessionTimeout(Context context) {
      Toast toast = Toast.makeText(context, R.string.greenbox_session_timeout,
         Toast.LENGTH_LONG);
      toast.show();
      resumeSession(false);
   }

   /**
    * Shows connection error through Toast. Unless the options menu is
    * enabled, returns from this activity.
    *
    * @param context Android context
    * @param errorMessage Error message to be shown
    */
   private void showConnectionError(Context context, CharSequence errorMessage) {
      Toast.makeText(context,
         context.getString(R.string.greenbox_connection_error, errorMessage),
         Toast.LENGTH_LONG).show();
      if (!menuEnabled) {
         setResult(5);
         finish();
      }
   }


   /**
    * Get certificate information from SSL error
    *
    * @param error SSL error
    * @return certificate information if available, otherwise null
    */
   private X509Certificate getCertificateFromError(SslError error) {
      SslCertificate sslCertificate = error.getCertificate();
      X509Certificate certificate = null;

      try {
         // SslCertificate keeps its X509Certificate in a hidden field
         Field cert = SslCertificate.class.getDeclaredField("mX509Certificate");
         cert.setAccessible(true);
         certificate = (X509Certificate) cert.get(sslCertificate);
      } catch (Exception e) {
         // Ignore the exception and fall-back to null.
         e.printStackTrace();
      }

      return certificate;
   }

   /**
    * Stores the login session and notifies the UI that the login succeeded.
    *
    * @param session Login session parameters.
    */
   private void onLoginSuccess(Session session) {
      saveSession(this, url, session);
      setSessionCookie(session);
      notifyLoggedIn();
   }

   /**
    * Saves login session parameters for future sessions resume.
    *
    * @param context Android application context
    * @param url Server URL for a specific host
    * @param session Login session parameters to be saved.
    */
   private void saveSession(Context context, String url,
                            Session session) {
      long expiresAt = session.getExpiresIn() +
                       System.currentTimeMillis() / 1000;
      ServerSettings.saveSession(
         context, url, session.getSessionKey(),
         expiresAt, session.getDeviceKey());
   }

   /**
    * Removes the stored data for the server.
    *
    * @param context Android application context
    * @param url Server URL for a specific host
   */
   private void removeDevice(Context context, String url) {
      ServerSettings.removeServerInfo(context, url);
   }

   /**
    * Stores login session parameters to {@link CookieManager} for server
    * access.
    *
    * @param session Login session parameters to be stored.
    */
   private void setSessionCookie(Session session) {
      final String SESSION_COOKIE_NAME = "HZN";
      CookieManager cookieManager = CookieManager.getInstance();
      StringBuilder cookieValueBuilder = new StringBuilder();
      cookieValueBuilder.append(SESSION_COOKIE_NAME).append("=")
         .append(session.getSessionKey())
         .append(";");
      cookieManager.setCookie(baseUrl, cookieValueBuilder.toString());
   }

   /**
    * Notifies the UI that the user is successfully logged in.
    */
   private void notifyLoggedIn() {
      handler.obtainMessage(2).sendToTarget();
   }

   /**
    * Checks if lock screen security is enabled. It uses different APIs
    * depending on the Android version.
    *
    * @param context Android application context
    * @return true on secure, otherwise false
    */
   private boolean isDeviceSecure2(Context context) {
      if (Utility.isMarshmallowOrLater()) {
         return ((KeyguardManager)
                 context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
      } else {
         return ((KeyguardManager)
                 context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
      }
   }

   /**
    * Get Ssl security mode
    *
    * @param context
    * @return return security mode.
    */
   private int getSslSecurityMode(Context context) {
      SharedPreferences sharedPreferences =
         PreferenceManager.getDefaultSharedPreferences(context);
      return sharedPreferences
         .getInt("Ssl.SecurityMode",
                 Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
   }

   /**
    * Builds a URI to start device registration.
    *
    * @param baseUrl server URL
    * @return URI in string format.
    */
   String buildRegisterUrl(String baseUrl) {

      final String DEV_AGENT_PARAM_KEY = "response_type";
      final String DEV_AGENT_PARAM_VALUE = "code";
      final String CALLBACK_URL_PARAM_KEY = "redirect_uri";
      final String CALLBACK_URL_PARAM_VALUE = "awgb://oauth2";
      final String USER_DEV_REQUEST_PARAM_KEY = "user_device";
      final String PRODUCT_REQUEST_PARAM_KEY = "app_product_id";
      final String PRODUCT_REQUEST_PARAM_VALUE = "GreenBox-TemplateId";
      final String TYPE_PARAM_KEY = "type";
      final String TYPE_PARAM_VALUE = "register";
      final String STATE_PARAM_KEY = "state";
      final String DEVICE_NAME_PARAM_KEY = "device_name";

      String state = UUID.randomUUID().toString();

      return Uri.parse(baseUrl +
                       "/SAAS/API/1.0/GET/user/devices/register").buildUpon()
         .appendQueryParameter(
            USER_DEV_REQUEST_PARAM_KEY, buildDeviceJson(state))
         .appendQueryParameter(
            PRODUCT_REQUEST_PARAM_KEY, PRODUCT_REQUEST_PARAM_VALUE)
         .appendQueryParameter(
            DEV_AGENT_PARAM_KEY, DEV_AGENT_PARAM_VALUE)
         .appendQueryParameter(
            CALLBACK_URL_PARAM_KEY, CALLBACK_URL_PARAM_VALUE)
         .appendQueryParameter(TYPE_PARAM_KEY, TYPE_PARAM_VALUE)
         .appendQueryParameter(STATE_PARAM_KEY, state)
         .appendQueryParameter(DEVICE_NAME_PARAM_KEY,
                               Build.MANUFACTURER + " " + Build.MODEL)
         .build().toString();
   }

   /**
    * Builds a JSON string as user device object for device registration.
    *
    * @param deviceId unique device ID
    * @return JSON string
    */
   private String buildDeviceJson(String deviceId) {

      final String EXTENDED_ATTR_KEY = "extendedAttributeMap";
      final String DEVICE_ID_KEY = "deviceId";
      final String OS_NAME_KEY = "osName";
      final String OS_VERSION_KEY = "osVersion";
      final String OS_FAMILY_KEY = "osFamily";
      final String MACHINE_NAME_KEY = "machineName";
      final String MODEL_KEY = "model";

      final String OS_NAME = "Android";

      JSONObject jsonUDSObj = new JSONObject();
      JSONObject extendedAttrObj = new JSONObject();

      try {
         extendedAttrObj.put(MODEL_KEY, Build.MODEL);
         jsonUDSObj.put(OS_FAMILY_KEY, OS_NAME);
         jsonUDSObj.put(EXTENDED_ATTR_KEY, extendedAttrObj);
         jsonUDSObj.put(MACHINE_NAME_KEY, Build.MANUFACTURER);
         jsonUDSObj.put(OS_VERSION_KEY, Build.VERSION.SDK_INT);
         jsonUDSObj.put(OS_NAME_KEY, OS_NAME);
         jsonUDSObj.put(DEVICE_ID_KEY, deviceId);
      } catch (JSONException e) {
         Logger.errorWithThrowable("GreenboxActivity",
                           "Error when building json object", e);
      }

      return jsonUDSObj.toString();
   }


   /**
    * Event handler for activation code.
    *
    * @param activationUri
    */
   @Override
   public void onActivationUri(Uri activationUri) {
      Intent intent = new Intent(Intent.ACTION_VIEW, activationUri);

      // Build Intent and add server URL extra to the intent
      intent.putExtra("com.vmware.view.client.android.EXTRA_URL", url);

      // Set the intent as the result of this activity.
      setResult(3, intent);
      finish();
   }

   /**
    * call android to open the uri in the url.
    * @param uri uri
    */
   @Override
   public void openInBrowser(Uri uri) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
   }


   /**
    * Start a seperated thread to request for the ICA file through the URL
    * @param uri URI to the destination ICA file
    */
   @Override
   public void downloadIcaFile(Uri uri) {
      // check if a conponent is available to handle ica as end point
      if (!isIcaHandlerAvailable(this)) {
         Toast.makeText(this, R.string.citrix_xenapp_not_supported,
                        Toast.LENGTH_LONG).show();
         return;
      }

      String urlString = uri.toString();

      CookieManager cookieManager = CookieManager.getInstance();

      Uri.Builder builder = new Uri.Builder();
      builder.scheme(uri.getScheme()).encodedAuthority(uri.getAuthority());

      String cookie = cookieManager.getCookie(builder.toString());

      File icaFile = new File(getExternalCacheDir(), "Lx29i0M.ica");
      startTask(this, new IcaDownloadRequest(urlString, cookie, icaFile));
   }

   @Override
   public void applyBranding(Branding branding) {
      getSupportActionBar().setTitle(branding.title);
   }

   /**
    * Enable options menu.
    */
   @Override
   public void enableOptionsMenu() {
      menuEnabled = true;
      // Make sure onCreateOptionsMenu will be invoked to get a menu
      // inflated.
      supportInvalidateOptionsMenu();
   }

   private void clearCookies() {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
   }

   @Override
   public void onSessionLogout() {
      clearCookies();
      removeDevice(this, this.url);
      setResult(2);
      finish();
   }


   @Override
   public void onCertificateAccepted() {
      String host = getHost2(sslDecision.getUrl());
      trustedHosts.put(host, sslDecision.getCertificate());
      sslDecision.proceed();
   }


   @Override
   public void onCancelled() {
      setResult(5);
      finish();
   }

   @Override
   public void showCertificateDialog() {
      GreenboxDialogFragment dialog = GreenboxDialogFragment.newInstance(this);
      Bundle arguments = new Bundle();
      // Dialog 3: certificate details
      arguments.putInt("EXTRA_DIALOG_ID",
                       3);
      arguments.putSerializable("EXTRA_CERTIFICATE", sslDecision.getCertificate());
      dialog.setArguments(arguments);
      dialog.show(getSupportFragmentManager(), "TAG_SHOW_CERTIFICATE");
   }

   @Override
   public void retryPendingSslError() {
      showSslErrorDialog(sslDecision.getCertificate() != null, sslDecision.shouldProceed());
   }


   private void showSslErrorDialog(boolean hasCertificate, boolean isSelfSigned) {

      GreenboxDialogFragment dialog = GreenboxDialogFragment.newInstance(this);
      Bundle arguments = new Bundle();
      // Dialog 2: SSL error
      arguments.putInt("EXTRA_DIALOG_ID", 2);
      arguments.putBoolean("EXTRA_HAS_CERTIFICATE", hasCertificate);
      int sslMode = getSslSecurityMode(this);
      arguments.putBoolean("EXTRA_SSL_ERROR_CONTINUE",
         isSelfSigned && sslMode == Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
      dialog.setArguments(arguments);
      dialog.show(getSupportFragmentManager(), "TAG_SSL_ERROR");
   }


   /**
    * Check if the certificate is the one the user accepted for the host.
    * @param host host
    * @param certificate the host's certificate
    * @return true for the accepted certificate, false otherwise.
    */
   private boolean isTrustedHost(String host, X509Certificate certificate) {
      return certificate != null && certificate.equals(trustedHosts.get(host));
   }

   /**
    * Extract host part.
    * @param url url
    * @return host string
    */
   private String getHost2(String url) {
      return Uri.parse(url).getHost();
   }

   /**
    * Checks if system level Ssl settings allow insecurity
    * @param context Android context
    * @return true if insecure mode, otherwise false
    */
   private boolean isSslInsecure(Context context) {
      return (getSslSecurityMode(context) ==
           Ssl.VERIFICATION_MODE_INSECURITY);
   }

   /**
    * Applies SSL error confirmation policy.
    * @param task Task to apply the policy for
    */
   private void applySslPolicy(Request task) {
      if (isSslInsecure(this)) {
         task.setAllowUntrustedCertificate(true);
      } else {
         task.setAcceptedCertificate(trustedHosts.get(getHost2(task.getUrl())));
      }
   }

   /**
    * Start an async task. It will apply the SSL error confirmation policy
    * automatically.
    * @param listener task event callback
    * @param task task to be started
    */
   private void startTask(RequestTask.Listener listener,
                          Request task) {

      applySslPolicy(task);
      RequestTask loadTask = new RequestTask(listener, task);
      loadTask.execute();
   }

   class CertificateSslDecision implements SslErrorDecision {

      public CertificateSslDecision(Request error,
                             RequestTask.Listener callback,
                             X509Certificate certificate,
                             boolean allowed) {
         this.error = error;
         this.callback = callback;
         this.certificate = certificate;
         this.allowed = allowed;
      }

      private Request error;
      private X509Certificate certificate;
      private RequestTask.Listener callback;
      private boolean allowed;

      @Override
      public void proceed() {
         error.reset();
         startTask(callback, error);
      }

      @Override
      public String getUrl() {
         return error.getUrl();
      }

      @Override
      public X509Certificate getCertificate() {
         return certificate;
      }

      @Override
      public boolean shouldProceed() {
         return allowed;
      }
   }

   class WebViewSslDecision implements SslErrorDecision {
      private WebView webView;
      private SslError sslError;
      private boolean proceedAllowed;

      public WebViewSslDecision(WebView webView, SslError sslError, boolean allow) {
         this.webView = webView;
         this.sslError = sslError;
         this.proceedAllowed = allow;
      }

      @Override
      public void proceed() {
         webView.loadUrl(sslError.getUrl());
      }

      @Override
      public String getUrl() {
         return sslError.getUrl();
      }

      @Override
      public X509Certificate getCertificate() {
         return getCertificateFromError(sslError);
      }

      @Override
      public boolean shouldProceed() {
         return proceedAllowed;
      }
   }

   /**
    * Provides detailed information about the SSL error to be consumed by UI.
    */
   interface SslErrorDecision {
      void proceed();
      String getUrl();
      X509Certificate getCertificate();
      boolean shouldProceed();
   }

   /**
    * Check if a certificate is self-signed.
    * @param chain
    * @return true if self-signed, false otherwise
    */
   private boolean isSelfSigned(X509Certificate[] chain) {
      if (chain.length == 1) {
         X509Certificate cert = chain[0];
         if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
            try {
               cert.verify(cert.getPublicKey());
            } catch (Exception e) {
               return false;
            }
            return true;
         }
      }
      return false;
   }

   private boolean isIcaHandlerAvailable(Context context) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setType("application/x-ica");
      PackageManager packageManager = context.getPackageManager();
      List<ResolveInfo> list = packageManager.
         queryIntentActivities(intent,
                               PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
   }
}
