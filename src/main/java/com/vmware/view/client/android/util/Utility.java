/*
 * Collects static helpers for device and platform detection, display and input-device queries,
 * certificate and signature checks, user-name parsing, preferences and app-cache files, plus four
 * instance methods that work through the object returned by getInstance. Much of the state is
 * process-wide and static: the Chrome OS flag set by detectChromeOs, the cached display size and
 * keyguard service, and the hcconfig.txt properties that loadHcConfig reads from external storage
 * on first use by the config readers. The flag starts false, so detectChromeOs must run before
 * isChromeOs and the checks built on it mean anything. releaseResources clears the cached display
 * size, keyguard service and instance so later calls rebuild them.
 */
package com.vmware.view.client.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import chromeos.ChromeOsLibrary;

import com.horizon.view.client.android.provider.DataBackupContentProvider;
import com.vmware.view.client.android.BlastConnectionParams;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.dex.DexController;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.settings.DeviceQuirks;

import ralvatro.FileRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Apart from four instance methods, every member is static; the one instance method that keeps
 * state is the unstable-network toast throttle, whose timestamp lives in the instance.
 */
public class Utility
{
    private static String TAG = Utility.class.getSimpleName();
    /**
     * Fixed locations probed by isDeviceRooted; a path counts only if the file exists and
     * hasSetuidBit accepts its listing.
     */
    private static final String[] suBinaryPaths = {
            "/system/bin/su",
            "/system/xbin/su",
            "/su/bin/su",
            "/su/xbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
    };

    /**
     * Set through setRestrictedMode; isUnrestricted ignores it on Remix Mini and Chrome OS.
     */
    private static boolean restrictedMode;
    /**
     * Stays false until detectChromeOs runs; every Chrome OS branch in this class reads it through
     * isChromeOs.
     */
    private static boolean chromeOs = false;
    /**
     * Fetched by isDeviceSecure on its first call and cleared by releaseResources.
     */
    private static KeyguardManager keyguardManager;
    /**
     * Property names looked up in hcconfig.txt by getServerConnectionMode and by the TCP and UDP
     * connection-count readers.
     */
    private static String serverConnectionModeKey = "BENITServerConnectionMode";
    private static String tcpConnectionCountKey = "BENITTCPConnectionCount";
    private static String udpConnectionCountKey = "BENITUDPConnectionCount";

    // Keys for the custom QoS policy.
    private static String qosPolicyEnabledKey = "enableBlastNetworkVVCQoSPolicy";
    /**
     * DSCP keys read through getDscpConfig, one per transport and IP version; a value is kept only
     * if it lies in 0 to 63.
     */
    private static String qosPolicyDscpCOutTcpV4Key = "qosPolicyDscpCOutTCPv4";
    private static String qosPolicyDscpCOutTcpV6Key = "qosPolicyDscpCOutTCPv6";
    private static String qosPolicyDscpCOutUdpV4Key = "qosPolicyDscpCOutUDPv4";
    private static String qosPolicyDscpCOutUdpV6Key = "qosPolicyDscpCOutUDPv6";
    private static String bypassKey = "bypass";
    /**
     * Read by isMethodTracingEnabled after it forces the config file to be read again.
     */
    private static String logMethodTracingKey = "enableLogMethodTracing";
    /**
     * Substring searched for in the text form of an InputDevice by isExternalDevice.
     */
    private static String locationExternalMarker = "Location: external";
    /**
     * Expected certificate fingerprints in lowercase hex, handed out with their digest algorithm
     * names by getCertificateFingerprints so they can be passed to verifySignatures.
     */
    private static String md5FingerprintHex = "c0fda96fe668df348f120cd9db8ae537";
    private static String sha256FingerprintHex =
            "c5aca364ed29f9284db8786463ffd7ca9c151b064922b3be721fa0a294305daa";
    private static String sha1FingerprintHex = "ac00fb37e9f7da5711abe5c725944ca75ee36664";
    /**
     * Filled on the first getDisplaySize call, even when the property read fails, and reset by
     * releaseResources.
     */
    private static Point cachedDisplaySize;
    /**
     * Set true by loadHcConfig after any attempt, successful or not; only isMethodTracingEnabled
     * sets it back to false.
     */
    private static boolean hcConfigLoaded = false;
    /**
     * Entries accumulate across loads: Properties.load adds and overwrites keys but never removes
     * one that was dropped from the file.
     */
    private static Properties hcConfig = new Properties();
    /**
     * Name of the subfolder of the app cache directory that getSslCrlCacheDir returns.
     */
    private static String sslCrlCacheDirName = "SslCrlCache";
    private static String overrideUrl = null;
    private static boolean enabledFlag = true;
    /**
     * Replaced as a whole by setTrustedIssuers; getTrustedIssuers returns this same list object.
     */
    private static ArrayList<String[]> trustedIssuers = new ArrayList<String[]>();

    /**
     * Marker stored in the app preference file once getAppSharedPreferences has copied the default
     * preferences into it.
     */
    private static String migratePrefsKey = "PREF_MIGRATE_FROM_DEFAULT";

    /**
     * Created lazily by getInstance and cleared by releaseResources, which drops the toast
     * timestamp along with it.
     */
    private static Utility instance = null;
    /**
     * Seconds since the epoch of the last unstable-network toast; zero means none has been shown
     * yet.
     */
    private long lastNetworkStatsTime = 0;

    /**
     * Counts every display the DisplayManager reports, the built-in one included.
     */
    public static int getDisplayCount(Context context)
    {
        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplays().length;
    }

    /**
     * Build.CPU_ABI is the primary ABI, so both "x86" and "x86_64" match.
     */
    public static boolean isX86Cpu()
    {
        return Build.CPU_ABI.contains("x86");
    }

    /**
     * The size is computed once and then served from cachedDisplaySize; synchronized so concurrent
     * first calls don't both run getprop.
     */
    public static synchronized Point getDisplaySize()
    {
        Point p = cachedDisplaySize;
        if(p != null)
            return p;

        // getprop prints the property value on one line, for example "1920x1080", which becomes
        // Point(1920, 1080).
        final String[] GET_DISPLAY_SIZE = new String[]{"/system/bin/getprop", "sys.display-size"};
        p = new Point();

        BufferedReader reader = null;
        try
        {
            final Process process = Runtime.getRuntime().exec(GET_DISPLAY_SIZE);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String size = reader.readLine();
            if (size != null)
            {
                // A value with no "x" splits into a single element, so the point stays at (0, 0).
                String[] widthHeight = size.split("x");
                if (widthHeight.length > 1)
                {
                    p.set(Integer.parseInt(widthHeight[0]), Integer.parseInt(widthHeight[1]));
                }
            }
        }
        catch (Exception ex)
        {
            // Parse and process errors also leave (0, 0), and that zero point is cached just like
            // a real size.
            Logger.error(TAG, "get Display-Size From SysProp failed");
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        cachedDisplaySize = p;
        return p;
    }

    public static boolean isSamsung()
    {
        String mfgName = Build.MANUFACTURER;
        // Lowercasing first makes "samsung", "Samsung" and "SAMSUNG" all match.
        mfgName = mfgName.toLowerCase();
        return (mfgName.contains("samsung"));
    }

    /**
     * Returns the text of the first match of regex in str, or null when either argument is null or
     * nothing matches.
     */
    public static String findMatch(String str, String regex)
    {
        String result = null;
        if (str != null && regex != null)
        {
            // The lookahead makes the match zero-width while group 1 still captures the matched
            // text; group 1 is this outer group even if regex has groups of its own. For
            // findMatch("v=12;", "\\d+") the search skips "v=" and returns "12".
            String regex_lookAheadWrapper = "(?=(" + regex + "))";
            Pattern pat = Pattern.compile(regex_lookAheadWrapper);
            Matcher matchPat = pat.matcher(str);
            if (matchPat.find())
            {
                result = matchPat.group(1);
            }
        }
        return result;
    }

    public static boolean isScreenWakeEnabled(SharedPreferences sp)
    {
        // Screen wake stays on unless the preference has been stored as false.
        return sp.getBoolean("ENABLE_SCREEN_WAKE", true);
    }

    /**
     * Not synchronized; the instance lasts until releaseResources sets it to null, after which a
     * fresh one with a zero toast timestamp is made.
     */
    public static Utility getInstance()
    {
        if (instance == null)
        {
            instance = new Utility();
        }
        return instance;
    }

    /**
     * Check whether chrome OS library is loaded successfully. If not, return false.
     */
    public static boolean isChromeOsLibraryReady(Context context)
    {
        // The checks run in order and stop at the first failure: Chrome OS detection, then library
        // presence, then compatibility.
        if (!isChromeOs())
        {
            return false;
        }
        if (!ChromeOsLibrary.isLibraryAvailable(context)) {
            return false;
        }
        if (!ChromeOsLibrary.isLibraryCompatible(context)) {
            return false;
        }
        return true;
    }

    // Get the int value for the key from hcconfig, and return the default value in case of failure.
    private static int getIntConfig(String prop, int defVal)
    {
        // Callers must have run loadHcConfig first, since this reads only what hcConfig already
        // holds.
        String tmpVal = hcConfig.getProperty(prop);
        int ret = defVal;
        if (!TextUtils.isEmpty(tmpVal))
        {
            try
            {
                // Integer.valueOf throws NumberFormatException, a RuntimeException, for text such
                // as "abc" or "1.5", which leaves defVal in place.
                ret = Integer.valueOf(tmpVal);
                Logger.debug(TAG, "read config " + prop + " = " + ret);
            }
            catch (RuntimeException e)
            {
                Logger.error(TAG, "failed to get int from config file for key" + prop);
            }
        }
        return ret;
    }

    public static boolean isSecondaryDisplayEnabled(SharedPreferences sp) {
        // The secondary display counts as enabled when the key is absent.
        return sp.getBoolean("ENABLE_SECONDARY_DISPLAY", true);
    }

    public static boolean isMethodTracingEnabled() {

        // Reload the hc config to benefit of config updates at runtime.
        hcConfigLoaded = false;
        // The reload merges into hcConfig, so a key deleted from the file keeps the value it had
        // before.
        loadHcConfig();

        // Tracing stays off unless the file sets the key to text that Boolean.valueOf reads as
        // true.
        return getBooleanConfig(logMethodTracingKey, false);
    }

    public static boolean isEnabledFlag() {
        return enabledFlag;
    }

    /**
     * Reads a MARKET_VERSION meta-data entry from the app's launch activity; returns null when
     * there is no such entry or the activity can't be looked up.
     */
    public static String getMarketVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent activityIntent =
                packageManager.getLaunchIntentForPackage(context.getPackageName());
        try {
            ActivityInfo activity = packageManager.getActivityInfo(activityIntent.getComponent(),
                    PackageManager.GET_META_DATA);

            BaseBundle meta = activity.metaData;
            if(meta == null || meta.get("MARKET_VERSION") == null) {
                return null;
            }

            // toString covers meta-data values that the bundle holds as numbers as well as
            // strings.
            return activity.metaData.get("MARKET_VERSION").toString();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable(TAG, "Error getting Activity information", e);
        }

        return null;
    }

    public static boolean isRemixMini() {
        // Chrome OS counts as a Remix Mini here, so isUnrestricted also treats Chromebooks as
        // unrestricted.
        return android.os.Build.MODEL.equals("Remix Mini") || Utility.isChromeOs();
    }

    /**
     * Builds a new list on each call, strongest digest first; each entry is {algorithm name
     * accepted by MessageDigest, expected lowercase hex}.
     */
    public static ArrayList<String[]> getCertificateFingerprints(){
        ArrayList<String[]> ret = new ArrayList<String[]>();
        ret.add(new String[]{"SHA-256", sha256FingerprintHex});
        ret.add(new String[]{"SHA-1", sha1FingerprintHex});
        ret.add(new String[]{"MD5", md5FingerprintHex});
        return ret;
    }

    public static boolean isAsus() {
        String mfgName = Build.MANUFACTURER;
        mfgName = mfgName.toLowerCase();
        return (mfgName.contains("asus"));
    }

    /**
     * Returns null when the platform gives no cache directory.
     */
    static private String getCacheDirPath (Context context)
    {
        File cacheDir = context.getCacheDir();
        if (cacheDir != null)
        {
            return cacheDir.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }

    /**
     * Joins the cache directory and fileName with the platform separator; writeFile,
     * writeInternalFile and deletePdfFiles all work inside this directory.
     */
    static public String getCacheFilePath (Context context, String fileName)
    {
        String path = getCacheDirPath(context);
        path += File.separator + fileName;
        return path;
    }

    /**
     * Called only once Chrome OS has been detected; an IllegalStateException from the library
     * means no version is available and is ignored.
     */
    private static void logChromeOsVersion() {
        try {
            int version = ChromeOsLibrary.getVersion();
            Logger.debug(TAG, "ChromeOSSharedLibrary version " + version);
        } catch (IllegalStateException e) {
            // The version is not available.
        }
    }

    // Get the DSCP value for the key from hcconfig, and return -1 in case of failure.
    private static int getDscpConfig(String prop)
    {
        // Missing or unparsable values come back from getIntConfig as -1 and pass through the
        // range check unchanged.
        int ret = getIntConfig(prop, -1);

        // Check that the returned value is a valid DSCP value.
        if (ret < 0 || ret > 63)
        {
            // DSCP is a 6-bit field, so only 0 through 63 survive; 64 or -5 both become -1.
            ret = -1;
        }

        return ret;
    }

    // This method expects the hcconfig.txt file to have the following format:
    // key1 = value1
    // key2 = value2
    private static void loadHcConfig()
    {
    	// Runs at most once per load cycle: the flag is set in the finally block, so a missing
    	// file or a failed read also counts as loaded.
    	if (hcConfigLoaded) {
    		return;
    	}
    	FileInputStream in = null;
        try
        {
        	// The file sits at the root of primary external storage; when it is absent, hcConfig
        	// keeps whatever it held before.
        	File f = new File(Environment.getExternalStorageDirectory(), "hcconfig.txt");
        	if (f.exists())
        	{
				in = new FileInputStream(f);
				// Properties.load strips whitespace before the key and around the "=" separator,
				// so a line "key = value" yields key "key" and value "value".
				hcConfig.load(in);
        	}
        }
        catch (Exception e)
        {
            Logger.errorWithThrowable(TAG, "Exception occurs when read hc config file", e);
        }
        finally
        {
        	hcConfigLoaded = true;
        	if (in != null) {
        		try {
        			in.close();
        		} catch (IOException ignoreWereDone) {
        		}
        	}
        }
    }

    /**
     * Returns the RSA modulus size in bytes, or 0 when the key is not RSA or its spec can't be
     * obtained.
     */
    public static int getRsaKeyLength(PublicKey publicKey)
    {
        int keyLength = 0;
        try
        {
            Class specClass = Class.forName("java.security.spec.RSAPublicKeySpec");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec rsaPubKeySpec = (RSAPublicKeySpec)factory.getKeySpec(publicKey,
                    specClass);
            // A 2048-bit modulus gives 2048 / 8 = 256; integer division drops leftover bits, so a
            // 2047-bit modulus gives 255.
            keyLength = rsaPubKeySpec.getModulus().bitLength() / 8;
        }
        catch (Exception e)
        {
            Logger.error(TAG, "get RSA Key length failed" + e.toString());
        }
        return keyLength;
    }

    /**
     * Deletes only direct children whose names end in lowercase ".pdf"; subfolders and other files
     * stay.
     */
    public static void deletePdfFiles(Context context)
    {
        String cacheDir = Utility.getCacheDirPath(context);
        cacheDir += File.separator;
        File dir = new File(cacheDir);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (String child : children)
            {
                if (child.endsWith(".pdf"))
                {
                    File file = new File(dir, child);
                    file.delete();
                }
            }
        }
    }

    public static int getSecondaryDisplayMode(SharedPreferences sp)
    {
        // The mode defaults to 1 when unset, the value isSecondaryDisplayModeOne compares against.
        return sp.getInt("SECONDARY_DISPLAY_MODE", 1);
    }

    public static int getSecondaryDisplayZoomLevel(SharedPreferences sp)
    {
        // The zoom level defaults to 0 when unset.
        return sp.getInt("SECONDARY_DISPLAY_ZOOM_LEVEL", 0);
    }

    public static void setTrustedIssuers(ArrayList<String[]> trustedIssuers) {
        Utility.trustedIssuers = trustedIssuers;
    }

    /**
     * Returns the absolute path of the CRL cache folder under the app cache directory, creating it
     * on first use; returns null when a plain file has that name or mkdir fails.
     */
    public static String getSslCrlCacheDir(Context context)
    {
        File parent =  context.getCacheDir();
        File crlCache = new File(parent, sslCrlCacheDirName);

        if (crlCache.exists()) {
            if (!crlCache.isDirectory()) {
                Logger.error(TAG, "SSL CRL cache is not a dir");
                return null;
            }
        } else {
            if (!crlCache.mkdir()) {
                Logger.error(TAG, "Failed to create SSL CRL cache dir");
                return null;
            }
        }
        return crlCache.getAbsolutePath();
    }

    public static void setOverrideUrl(String url) {
        Utility.overrideUrl = url;
    }

    /**
     * The stream must support mark and reset: its first bytes are peeked and the position
     * restored, so the caller still reads any byte order mark itself.
     */
    public static String detectEncoding(InputStream logStream) {
        // default as system encoding
        String charset = Charset.defaultCharset().name();
        try {
            int[] headerBytes = new int[4];
            byte[] headerBytesTmp = new byte[headerBytes.length];

            // The mark limit equals the four bytes read next, so reset stays valid.
            logStream.mark(headerBytes.length);
            // A short read leaves the rest of headerBytesTmp at zero, which matches none of the
            // marks; an empty stream keeps the system charset.
            logStream.read(headerBytesTmp);

            for (int i = 0; i < headerBytesTmp.length; i++) {
                // Masking with 0xFF turns signed bytes into 0 to 255 so they compare with the hex
                // constants; byte -17 becomes 0xEF.
                headerBytes[i] = 0xFF & headerBytesTmp[i];
            }

            // EF BB BF is the UTF-8 byte order mark; FE FF and FF FE are the UTF-16 marks for
            // big-endian and little-endian order.
            if (headerBytes[0] == 0xEF && headerBytes[1] == 0xBB && headerBytes[2] == 0xBF) {
                charset = "UTF-8";
            } else if (headerBytes[0] == 0xFE && headerBytes[1] == 0xFF) {
                charset = "UTF-16BE";
            } else if (headerBytes[0] == 0xFF && headerBytes[1] == 0xFE) {
                charset = "Unicode";
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "IOException in read", e);
        } finally {
            try {
                // Reset runs even after a failed read, so the caller gets the stream back at its
                // start.
                logStream.reset();
            } catch (IOException e) {
                Logger.errorWithThrowable(TAG, "IOException in reset", e);
            }
        }
        return charset;
    }

    public static void setRestrictedMode(boolean enabled) {
        Utility.restrictedMode = enabled;
    }

    // Return the accepted issuers of the device default trust manager as PEM strings.
    public static String[] getTrustedIssuerPems() {
        ArrayList<String> pems = new ArrayList<String>();
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory use the platform's default
            // system trust store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager =
                    (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();

            for (X509Certificate certificate : acceptedIssuers) {
                // toPem returns null for a certificate it can't encode, so the array can hold null
                // entries.
                pems.add(toPem(certificate));
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error getting the trusted issuers", e);
            return null;
        }

        return pems.toArray(new String[pems.size()]);
    }

    /**
     * Returns the SHA-1 digest as 40 lowercase hex characters, or null if the algorithm is
     * unavailable.
     */
    public static String sha1Hex(byte[] content){
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        sha1.update(content);
        return toHexString(sha1.digest());
    }

    /**
     * Returns the manifest versionName, or null when the package lookup fails.
     */
    public static String getAppVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String appVersionName;
        try {
            PackageInfo packageInfo =packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable(TAG, "Error getting Package information", e);
            return null;
        }
        return appVersionName;
    }

    /**
     * Counts as a stylus event only while the DisplayLayout scrolling flag is set, and looks only
     * at the first pointer.
     */
    static public boolean isStylusEvent (MotionEvent me)
    {
        return DisplayLayout.getInstance().scrolling &&
               me.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * Verify that one of the signatures matches the expected thumbprint.
     * @param algorithm use which algorithm to generate the thumbprint (SHA-256, SHA-1, MD5)
     * @param validThumbprint the expected thumbprint
     * @param signatures the signatures of the apk to be verified
     */
    static public boolean verifySignatures(String algorithm,
                                           String validThumbprint,
                                           Signature[] signatures) {
        // A null or empty signature array can never match.
        if (signatures == null || signatures.length <= 0) {
            return false;
        }
        // Each signature is tried in turn; one that fails to parse or digest is logged and skipped
        // rather than ending the loop.
        for (Signature signature : signatures) {
            byte[] rawCert = signature.toByteArray();
            InputStream certStream = new ByteArrayInputStream(rawCert);
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Cert = (X509Certificate)certFactory
                        .generateCertificate(certStream);
                MessageDigest msgDigest = MessageDigest.getInstance(algorithm);
                // The digest is taken over the certificate's DER encoding, not over the raw
                // signature bytes.
                byte[] rawFingerprint = msgDigest.digest(x509Cert.getEncoded());
                String fingerprint = toHexString(rawFingerprint);
                // Case is ignored, so an uppercase expected thumbprint still matches the lowercase
                // hex from toHexString.
                if (fingerprint.equalsIgnoreCase(validThumbprint)) {
                    return true;
                }
            } catch (Exception e) {
                Logger.error(TAG, e.toString());
            }
        }
        return false;
    }

    static public String[] splitUserAndDomain(String user) {
        // A null name or a repeated "\\" or "@" returns the input whole with a null domain, e.g.
        // "a@b@c" gives {"a@b@c", null} and null gives {null, null}.
        if (hasMultipleSeparators(user)) {
            // We don't know how to distinguish between user and domain
            return new String[]{user, null};
        }
        String userTmp;
        String domainTmp = null;
        // A backslash wins over "@": "CORP\\bob@mail" gives user "bob@mail" and domain "CORP".
        int posBackslash = user.indexOf("\\");
        if (posBackslash != -1) {
            userTmp = user.substring(posBackslash + 1, user.length());
            domainTmp = user.substring(0, posBackslash);
        } else {
            int posAt = user.lastIndexOf("@");
            if (posAt != -1) {
                userTmp = user.substring(0, posAt);
                domainTmp = user.substring(posAt + 1, user.length());
            } else {
                userTmp = user;
            }
        }
        return new String[]{userTmp, domainTmp};
    }

    /**
     * Wraps pemFromCert so an encoding failure is logged and yields null instead of throwing.
     */
    private static String toPem(X509Certificate cert) {
        String pem = null;
        try {
            pem = pemFromCert(cert);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error converting the certificate to PEM format.", e);
        }
        return pem;
    }

    private static String pemFromCert(X509Certificate cert)
            throws CertificateEncodingException {
        byte[] encodedCertByte = cert.getEncoded();
        // The MIME encoder breaks the Base64 text into 64-character lines joined by "\n" with no
        // trailing newline, so the footer supplies its own.
        String encodedCertStr = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(
                encodedCertByte);
        return "-----BEGIN CERTIFICATE-----\n" +
               encodedCertStr +
               "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Produces two lowercase hex digits per byte, in array order.
     */
    private static String toHexString(byte[] block) {
        StringBuffer buf = new StringBuffer();
        int len = block.length;

        for (int i = 0; i < len; i++) {
            // Masking gives 0 to 255, so byte -1 becomes "ff" instead of a sign-extended
            // "ffffffff".
            int intVal = block[i] & 0xff;
            String hexVal = Integer.toHexString(intVal);

            // Integer.toHexString drops leading zeros, so 0x0A yields "a", padded here to "0a".
            if (hexVal.length() == 1) {
                buf.append('0');
            }
            buf.append(hexVal);
        }

        return buf.toString();
    }

    /**
     * Runs "which su" and counts the first output line as a hit if it ends in "su", such as
     * "/system/xbin/su"; no output or a failed exec gives false.
     */
    private static boolean hasSuBinaryInPath() {
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec("which su");
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String suPath = in.readLine();
            if (suPath != null && suPath.length() >= 2 && suPath.endsWith("su")) {
                return true;
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Failed to find su command path", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignoreWereDone) {
                }
            }
            // The process is destroyed on every path, so no child process is left running.
            if (process != null) {
                process.destroy();
            }
        }

        return false;
    }

    /**
     * Requires every bit of SOURCE_MOUSE, so a touchscreen, which shares only the pointer class
     * bit, doesn't count.
     */
    public static boolean isPointerDevice(InputDevice device) {
        if (device == null) {
            return false;
        }
        return ((device.getSources() & InputDevice.SOURCE_MOUSE)
                == InputDevice.SOURCE_MOUSE);
    }

    public static boolean isPreferenceEnabled()
    {
        // Preference availability follows the HP Slate 21 quirk reported by DeviceQuirks;
        // isPreferenceDisabled is its negation.
        return DeviceQuirks.getInstance().isHpSlate21();
    }

    public static int clearLowBit(int value)
    {
        // Clears bit 0, rounding down to an even number: 7 becomes 6, 6 stays 6 and -1 becomes -2.
        return value & ~1;
    }

    public static boolean isUnrestricted()
    {
        // isRemixMini also covers Chrome OS, so both count as unrestricted even with restricted
        // mode on.
        return !restrictedMode || isRemixMini();
    }

    public static boolean isSupportedOs()
    {
        return true;
    }

    /**
     * Pushes the stored FIPS preference into Ssl; only a false result while FIPS is requested
     * changes the stored preference, turning it off so it matches the mode in use.
     */
    public static void applyFipsMode()
    {
        boolean fipsMode = SharedPreferencesUtil.isFipsModeEnabled();
        //Check if FIPS Mode is enabled in preferences.
        Logger.debug(TAG, "In preferences, FIPS Mode: " + fipsMode);

        boolean fipsModeUpdated = Ssl.updateFipsMode(fipsMode);
        Logger.debug(TAG, "FIPS Mode is updated: " + fipsModeUpdated);

        if (fipsMode && !fipsModeUpdated)
        {
            // FIPS mode could not be enabled, so turn it off in preferences.
            SharedPreferencesUtil.setFipsModeEnabled(false);
        }
    }

    public static boolean isMultiWindowAvailable()
    {
        return true;
    }

    /**
     * The launcher grids size their cells from the laid-out view rather than from fixed counts.
     */
    public static boolean isDynamicLayout()
    {
        return true;
    }

    /**
     * Writes into a file in the app cache directory, either replacing it or appending to it;
     * failures are only logged, so the caller gets no signal.
     */
    public static void writeFile (Context context, String filename, byte[] content, boolean append)
    {
        RandomAccessFile raf = null;

        File f2 = new File(Utility.getCacheFilePath(context, filename));
        // RandomAccessFile in "rw" mode keeps existing bytes beyond what is written, so without
        // this delete a shorter write would leave the old tail in place.
        if (f2.exists() && !append) {
            f2.delete();
        }
        try {
            raf = new RandomAccessFile(f2, "rw");
            if (append) {
                // Seeking to the current length puts the new bytes after the existing content.
                raf.seek(f2.length());
            }
            raf.write(content);

        } catch (Exception e){
            Logger.errorWithThrowable(TAG, "Exception in writing print file", e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e){
                }
            }
        }
    }

    public static boolean isTouchEnabled() {
        return true;
    }

    /**
     * True where the camera2 API is there (API 21 and later): the session camera then captures with
     * it, and the old camera API is the fallback.
     */
    public static boolean isLegacyAndroid() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The name of the primary shared storage (its folder's name), which a redirected folder on it
     * is shown under.
     */
    public static String getPrimaryStorageName() {
        return Environment.getExternalStorageDirectory().getName();
    }

    public static boolean isApi28OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    /**
     * Reads the "Don't keep activities" developer setting; any nonzero value counts as on.
     */
    public static boolean isAlwaysFinishActivities (Context context)
    {
      return (android.provider.Settings.System.getInt(context.getContentResolver(),
                android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0);
    }

    public static boolean isApi29OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    public static boolean isApi33OrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * DisplayMetrics.density is 1.0 at 160 dpi, so density 2.0 gives 2.0 × 96 = 192 and density
     * 1.5 gives 144.
     */
    private static int getDefaultDpi(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) (metrics.density * 96.0F);
    }

    public static boolean isDeviceSecure(Context context)
    {
        // The keyguard service is fetched from the first context passed and reused until
        // releaseResources clears it.
        if (keyguardManager == null)
        {
            keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        // Chrome OS is always treated as secure.
        return keyguardManager.isKeyguardSecure() || isChromeOs();
    }

    /**
     * FEATURE_CAMERA_ANY covers front, back and external cameras.
     */
    public static boolean hasCamera(Context context)
    {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Chrome OS is always reported as not high density; elsewhere DENSITY_XHIGH (320 dpi) and
     * above count.
     */
    public static boolean isHighDensity(Activity activity)
    {
        if (isChromeOs())
        {
            return false;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isChromeOs() {
        return chromeOs;
    }

    /**
     * Check if there is enough free space.
     * @param minSizeInByte minimum required space in byte
     * @return true if there is enough free space; false otherwise
     */
    public static boolean hasFreeSpace(Context context, long minSizeInByte) {
        boolean hasFreeSpace = false;
        String cacheDirPath = getCacheDirPath(context);
        if (cacheDirPath != null && !cacheDirPath.isEmpty()) {
            StatFs statFs = new StatFs(cacheDirPath);
            // Free space is available blocks times block size, e.g. 1000 × 4096 = 4,096,000 bytes;
            // the comparison is strict, so exactly minSizeInByte is not enough.
            long availableSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            hasFreeSpace = availableSize > minSizeInByte;
        }
        return hasFreeSpace;
    }

    public static boolean isUiModeChanged(Configuration oldConfiguration,
                                          Configuration newConfiguration) {
        // Only the night-mode bits are compared, so other uiMode changes, such as the device type,
        // don't count.
        return (oldConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK) !=
               (newConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Check if external storage is available.
     * @return true if external storage is available
     */
    public static boolean isExternalStorageAvailable(Context context) {
        // Non-removable storage is taken as available whatever its state; removable storage must
        // be in the MEDIA_MOUNTED state.
        return !Environment.isExternalStorageRemovable() ||
               Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Detects Chrome OS by the device model, the input device names or the
     * org.chromium.arc system feature.
     */
    static public void detectChromeOs(Context context)
    {
        // Each step assigns chromeOs, so calling this again resets the flag to false when no step
        // matches; the first step is a model name containing "chromebook".
        chromeOs = Build.MODEL.toLowerCase().contains("chromebook");
        if (chromeOs)
        {
            logChromeOsVersion();
            return;
        }
        // Second step: any input device whose name contains "chromeos".
        InputManager im = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
        int [] ids = im.getInputDeviceIds();
        String deviceName;
        for (int i = 0; i < ids.length; i+= 1)
        {
            InputDevice id = im.getInputDevice(ids[i]);
            deviceName = id.getName();
            chromeOs = deviceName.toLowerCase().contains("chromeos");
            if (chromeOs)
            {
                logChromeOsVersion();
                return;
            }
        }

        // Last step: the org.chromium.arc system feature; on any hit the library version is logged
        // and the search stops.
        FeatureInfo[] list = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo fi : list)
        {
            if (fi.name != null && fi.name.equals("org.chromium.arc"))
            {
                chromeOs = true;
                logChromeOsVersion();
                return;
            }
        }
    }

    /**
     * Lists path with "ls -l" and reads the fourth character of the first line, the owner execute
     * slot of the mode string; "-rwsr-xr-x" has 's' there and passes, and 'x' is accepted too.
     */
    private static boolean hasSetuidBit(String path) {
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + path);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String modeLine = in.readLine();
            if (modeLine != null && modeLine.length() >= 4) {
                char specialMode = modeLine.charAt(3);
                if (specialMode == 's' || specialMode == 'x') {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "failed to list file " + path, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignoreWereDone) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    /**
     * Matches on the text form of the InputDevice, which includes a location line; this is a plain
     * substring search.
     */
    private static boolean isExternalDevice(InputDevice device) {
        if (device == null) {
            return false;
        }
        return device.toString().contains(locationExternalMarker);
    }

    /**
     * The fixed locations are checked first; the PATH lookup runs only if none of them matches.
     */
    public static boolean isDeviceRooted() {
        // check the known su binary locations
        for (int i = 0; i < suBinaryPaths.length; i++) {
            if (new File(suBinaryPaths[i]).exists() && hasSetuidBit(suBinaryPaths[i])) {
                Logger.debug(TAG, "hit the su path at " + suBinaryPaths[i]);
                return true;
            }
        }

        // check if device root is implemented by executing "which su" command
        if (hasSuBinaryInPath()) {
            return true;
        }
        return false;
    }

    public static boolean isSecondaryDisplayModeOne(SharedPreferences sp) {
        // With no stored values the display counts as enabled and the mode as 1, so this returns
        // true on fresh preferences.
        return isSecondaryDisplayEnabled(sp) &&
               getSecondaryDisplayMode(sp) == 1;
    }

    public static boolean isSecondaryDisplayModeTwo(SharedPreferences sp) {
        return isSecondaryDisplayEnabled(sp) &&
               getSecondaryDisplayMode(sp) == 2;
    }

    public static boolean isSecondaryDisplayModeThree(SharedPreferences sp) {
        return isSecondaryDisplayEnabled(sp) &&
               getSecondaryDisplayMode(sp) == 3;
    }

    /**
     * Implemented in native code; the library providing it must be loaded before the first call.
     */
    public static native boolean isValidPng(byte[] data);

    /**
     * Is the device a Samsung foldable device?
     * @return true if it is a folding device
     */
    public static boolean isSamsungFold() {
        // Matches Samsung devices whose model name starts with "SM-F9".
        return isSamsung() && Build.MODEL.startsWith("SM-F9");
    }

    public static boolean isAlphanumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Anchored at both ends and ASCII only, so "abc1" matches while "abc-1", "ä" or a trailing
        // space don't.
        String pattern = "^[a-zA-Z0-9]+$";
        return text.matches(pattern);
    }

    public static void setEnabledFlag(boolean enabledFlag) {
        Utility.enabledFlag = enabledFlag;
    }

    /**
     * Look for an H.264 encoder and log its profile levels.
     */
    public static boolean hasH264Encoder(Context context) {
        // REGULAR_CODECS lists the codecs usable for ordinary buffer-to-buffer encoding and
        // decoding.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        // Returns true at the first encoder that reports video/avc capabilities, after logging its
        // profile and level pairs.
        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                // getCapabilitiesForType throws IllegalArgumentException for an encoder without
                // video/avc, which moves the loop on to the next codec.
                try {
                    MediaCodecInfo.CodecProfileLevel[] levels =
                            codecInfo.getCapabilitiesForType("video/avc")
                                     .profileLevels;
                    for (MediaCodecInfo.CodecProfileLevel level : levels) {
                        Logger.debug(TAG, "H.264 profile : level = " + level.profile +
                                          " : " + level.level);
                    }
                    return true;
                } catch (IllegalArgumentException e) {
                    // getCapabilitiesForType may throw IllegalArgumentException if the
                    // type is not supported... ignore.
                }
            }
        }
        Logger.debug(TAG, "Cannot detect MediaCodec/H.264 encoder.");
        return false;
    }

    public static boolean hasSource(InputEvent event, int source) {
        // All bits of source must be present; asking for SOURCE_MOUSE with a touchscreen event,
        // which shares only the pointer class bit, returns false.
        return (event.getSource() & source) == source;
    }

    public static Signature[] getPackageSignatures(Context context, String packageName) {
        Signature[] signatures = null;
        try {
            PackageManager pm = context.getPackageManager();
            // From API 28 signingInfo replaces the deprecated signatures field.
            if (isApi28OrLater()) {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pkgInfo.signingInfo;
                // With several signers all current signers are returned; with one signer the
                // certificate history is returned, which also holds earlier certificates from key
                // rotation, so verifySignatures can match a rotated-out key.
                signatures = si.hasMultipleSigners() ? si.getApkContentsSigners() :
                                                       si.getSigningCertificateHistory();
            } else {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = pkgInfo.signatures;
            }
        } catch (Exception e) {
            // On any failure null is returned, which verifySignatures treats as no match.
            Logger.error(TAG, "failed to get signatures of " + packageName + " " + e.toString());
        }
        return signatures;
    }

    /**
     * Chrome OS, then DexController's dex mode, then multi-window mode; the first that holds
     * decides.
     */
    public static boolean isDesktopMode(Activity activity) {
        if (Utility.isChromeOs()) {
            return true;
        } else if (DexController.getInstance().isDexMode()) {
            return true;
        } else {
            // isMultiWindowAvailable returns true, so this reduces to the activity's own
            // multi-window state.
            return isMultiWindowAvailable() && activity.isInMultiWindowMode();
        }
    }

    /**
     * Retrieves the list of trusted issuers.
     * @return the list of trusted issuers
     */
    public static ArrayList<String[]> getTrustedIssuers() {
        return trustedIssuers;
    }

    /**
     * Check if there are more than one domain separator in input user.
     * @param user input user name
     */
    public static boolean hasMultipleSeparators(String user) {
        // A null name counts as having multiple separators; otherwise a second "\\" or "@" shows
        // as a first index that differs from the last.
        return user == null ||
               user.indexOf("\\") != user.lastIndexOf("\\") ||
               user.indexOf("@") != user.lastIndexOf("@");
    }

    /**
     * Check if the input String is not empty and is 6 to 8 characters long.
     * @param field input String
     * @return true if the string meets the criteria
     */
    public static boolean isValidPinLength(String field) {
        if (TextUtils.isEmpty(field)) {
            return false;
        }

        // Counts characters of any kind, so "12345" and "123456789" fail while "abcdef" passes.
        int numberLength = field.length();
        return (numberLength >= 6 &&
                numberLength <= 8);
    }

    /**
     * Get the value of BENITServerConnectionMode key in hcconfig.txt.
     */
    public static String getServerConnectionMode() {
        // Returns "UNKNOWN" when the file doesn't set the key.
        loadHcConfig();
        String prop = serverConnectionModeKey;
        return hcConfig.getProperty(prop, "UNKNOWN");
    }

    public static boolean isSupportedPlatform()
    {
        // isSupportedOs always returns true, so the release comparison never decides the result.
        return isSupportedOs() || Build.VERSION.RELEASE.equals("5.1.1");
    }

    /**
     * Get the DSCP config values and other fields from hcconfig.txt.
     */
    public static BlastConnectionParams getBlastConnectionParams() {
        // Loading first matters because getBooleanConfig and getDscpConfig only read hcConfig.
        loadHcConfig();

        BlastConnectionParams params = new BlastConnectionParams();
        // The QoS policy stays on unless the file sets the key to text other than "true".
        params.enableBlastNetworkVVCQoSPolicy =
                getBooleanConfig(qosPolicyEnabledKey, true);
        params.qosPolicyDscpCOutTCPv4 = getDscpConfig(qosPolicyDscpCOutTcpV4Key);
        params.qosPolicyDscpCOutTCPv6 = getDscpConfig(qosPolicyDscpCOutTcpV6Key);
        params.qosPolicyDscpCOutUDPv4 = getDscpConfig(qosPolicyDscpCOutUdpV4Key);
        params.qosPolicyDscpCOutUDPv6 = getDscpConfig(qosPolicyDscpCOutUdpV6Key);
        return params;
    }

    // Get the number of TCP connections, clamped to the range [0, 20].
    // If not available, the default value is used (1).
    static public int getTcpConnectionCount()
    {
        loadHcConfig();
        int tcpCount = getIntConfig(tcpConnectionCountKey, 1);
        // Clamped to 0..20: 25 gives 20, -3 gives 0, and a missing or unparsable value gives 1.
        return Math.max(0, Math.min(tcpCount, 20));
    }

    // Get the number of UDP connections, clamped to the range [0, 20].
    // If not available, the default value is used (0).
    public static int getUdpConnectionCount()
    {
        loadHcConfig();
        int udpCount = getIntConfig(udpConnectionCountKey, 0);
        // Same clamp with default 0, so UDP stays off unless the file configures it.
        return Math.max(0, Math.min(udpCount, 20));
    }
    /**
     * Boolean.valueOf yields true only for "true" in any letter case; other non-empty text such as
     * "yes" or "1" gives false rather than the default.
     */
    private static boolean getBooleanConfig(String key, boolean defaultValue)
    {
        String tmpVal = hcConfig.getProperty(key);
        boolean ret = defaultValue;
        if (!TextUtils.isEmpty(tmpVal))
        {
            ret = Boolean.valueOf(tmpVal);
            Logger.debug(TAG, "read config " + key + " = " + ret);
        }

        return ret;
    }

    /**
     * InputManager arrived in API 16, which the annotation declares.
     */
    @TargetApi(16)
    public static boolean hasExternalPointerDevice(Context context)
    {
        InputManager im = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
        int [] ids = im.getInputDeviceIds();
        for (int i = 0; i < ids.length; i+= 1)
        {
            InputDevice id = im.getInputDevice(ids[i]);
            // isPointerDevice rejects a null device before isExternalDevice looks at it.
            if(isPointerDevice(id) && isExternalDevice(id))
            {
                return true;
            }
        }
        return false;
    }

    @TargetApi(16)
    public static boolean hasPointerDevice(Context context)
    {
        InputManager im = (InputManager)context.getSystemService(Context.INPUT_SERVICE);
        int [] ids = im.getInputDeviceIds();
        for (int i = 0; i < ids.length; i+= 1)
        {
            InputDevice id = im.getInputDevice(ids[i]);
            if(isPointerDevice(id))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one input device passes isPhysicalKeyboard.
     */
    static public boolean hasPhysicalKeyboard(Context context)
    {
        InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        int [] ids = im.getInputDeviceIds();
        for (int i = 0; i < ids.length; i += 1)
        {
            InputDevice id = im.getInputDevice(ids[i]);
            if (isPhysicalKeyboard(id))
            {
                return true;
            }
        }
        return false;
    }

    // True if all of the following conditions are true :
    //  - source is SOURCE_KEYBOARD
    //  - keyboard type is KEYBOARD_TYPE_ALPHA_NUM
    //  - device is not virtual
    private static boolean isPhysicalKeyboard(InputDevice inputDevice) {
        // SOURCE_KEYBOARD includes SOURCE_CLASS_BUTTON.
        return (inputDevice.getSources() & InputDevice.SOURCE_KEYBOARD) ==
                        InputDevice.SOURCE_KEYBOARD &&
                inputDevice.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
                !inputDevice.isVirtual();
    }

    /**
     * @param data check the image type of this byte array
     * @return return the type of the given data (byte array). Currently only support PNG, JPEG
     *         and GIF. If data is not of the above type, it will return null.
     */
    static public String detectImageType(byte[] data) {
        String fileType = null;

        // Null or empty input returns null without inspecting anything.
        if (data == null || data.length == 0) {
            return fileType;
        }

        int[] firstBytes = new int[4];
        // Arrays shorter than four bytes leave the remaining slots at zero, so a two-byte {0xFF,
        // 0xD8} matches nothing.
        for (int i = 0; i < firstBytes.length; i++) {
            if (i >= data.length) {
                break;
            }

            firstBytes[i] = 0xFF & data[i];
        }

        // These are the standard file signatures: PNG starts 89 "PNG", JPEG starts FF D8 FF and
        // GIF starts "GIF8".
        if (firstBytes[0] == 0x89 && firstBytes[1] == 0x50 &&
                firstBytes[2] == 0x4E && firstBytes[3] == 0x47) {
            fileType = "PNG";
        } else if (firstBytes[0] == 0xFF && firstBytes[1] == 0xD8 && firstBytes[2] == 0xFF) {
            fileType = "JPEG";
        } else if (firstBytes[0] == 0x47 && firstBytes[1] == 0x49
                && firstBytes[2] == 0x46 && firstBytes[3] == 0x38) {
            fileType = "GIF";
        }

        return fileType;
    }

    public static int getDpi(Activity activity)
    {
        boolean highResolution = SharedPreferencesUtil.isHighQualityModeEnabled();
        int dpi = 96;
        // Stays at 96 unless high-quality mode is on, the device is not Chrome OS and the native
        // dpi reaches 192; density 3.0 gives 288 and is used, while 1.5 gives 144 and keeps 96.
        if (highResolution && !isChromeOs())
        {
            int defaultDpi = getDefaultDpi(activity);
            if (defaultDpi >= 192)
            {
                dpi = defaultDpi;
            }
        }
        return dpi;
    }

    public static String getOverrideUrl() {
        return overrideUrl;
    }

    /**
     * Returns the shared "app_default_prefs" file; on first use it copies every boolean, float,
     * int, long and string entry from the default preferences into it, and entries of other types
     * such as string sets are left out.
     */
    public static SharedPreferences getAppSharedPreferences(Context context)
    {
        SharedPreferences appPrefs = context.getApplicationContext()
                .getSharedPreferences("app_default_prefs", Context.MODE_MULTI_PROCESS);
        // The marker is written in the same edit as the copied values, so the copy runs once and
        // later changes to the default preferences are not carried over.
        if (!appPrefs.getBoolean(migratePrefsKey, false))
        {
            // Copy the default preferences once.
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = appPrefs.edit();
            for (Map.Entry<String, ?> entry : defaultPrefs.getAll().entrySet())
            {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Boolean)
                {
                    editor.putBoolean(key, (Boolean) value);
                }
                else if (value instanceof Float)
                {
                    editor.putFloat(key, (Float) value);
                }
                else if (value instanceof Integer)
                {
                    editor.putInt(key, (Integer) value);
                }
                else if (value instanceof Long)
                {
                    editor.putLong(key, (Long) value);
                }
                else if (value instanceof String)
                {
                    editor.putString(key, (String) value);
                }
            }
            editor.putBoolean(migratePrefsKey, true);
            // apply writes to disk in the background, but the new values are visible through
            // appPrefs at once.
            editor.apply();
        }
        return appPrefs;
    }

    public static boolean isPreferenceDisabled() {
        return !Utility.isPreferenceEnabled();
    }

    public static Bitmap getBitmapFromResource(Context context, int id) {
        Drawable drawable = context.getDrawable(id);
        return drawableToBitmap(drawable);
    }

    public static Bitmap getTintedBitmap(Context context, int id, int color) {
        Drawable drawable = context.getDrawable(id);
        // mutate gives this drawable its own state, so the tint doesn't change other drawables
        // loaded from the same resource.
        drawable.mutate().setTint(color);
        return drawableToBitmap(drawable);
    }

    /**
     * The bitmap takes the drawable's intrinsic size, so the drawable needs a positive intrinsic
     * width and height.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static String getProductId() {
        String productId = "12433223876";
        // Falls back to "0" if the constant is empty.
        return TextUtils.isEmpty(productId) ? "0" : productId;
    }

    /**
     * Prefixes the capitalized manufacturer unless the model already starts with it, ignoring
     * case: "google" and "Pixel 7" give "Google Pixel 7", while "asus" and "ASUS_Z01" stay
     * "ASUS_Z01"; an empty manufacturer passes the startsWith test, so substring never runs on it.
     */
    public static String getDeviceName() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Manufacturer name shouldn't preceding model name if model names already begins with
        // manufacturer name.
        if (!model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            // Capitalize first letter of manufacturer name for naming
            manufacturer =
                    manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Real metrics include the areas taken by system decorations, unlike getMetrics; a null
     * display gives (0, 0).
     */
    public static Point getRealDisplaySize(Display display) {
      if (display == null) {
        return new Point(0, 0);
      }
      DisplayMetrics metrics = new DisplayMetrics();
      display.getRealMetrics(metrics);
      return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Shows the unstable-network toast at most once per 300 seconds, and only while the
     * network-state display preference is on.
     */
    public void onNetworkStatsUpdate(Context context, FileRequest request) {
        Logger.debug(TAG, "got network stats " + request.toString());
        if (!SharedPreferencesUtil.isNetworkStateDisplayEnabled(context)) {
            Logger.debug(TAG, "network stats display is disabled");
            return;
        }

        // Status 3 means an unstable network.
        if(request.status == 3) {
            // Time in seconds: a toast at t=1000 blocks the next one until t is past 1300, and 10
            // * 30 is the 300-second window the log message calls 5 min.
            long timeNow = System.currentTimeMillis() / 1000;
            if ((timeNow - lastNetworkStatsTime) > (10 * 30)) {
                showToast(context, R.string.network_unstable);
                lastNetworkStatsTime = timeNow;
            } else {
                Logger.debug(TAG, "last network stats displayed in 5 min.");
            }
        }
    }

    public void resetLastNetworkStatsTime() {
        // Zero makes the next unstable report show a toast at once, since the elapsed time is then
        // the full seconds since the epoch.
        lastNetworkStatsTime = 0;
    }

    /**
     * Grants packageName read access to the backup provider URI only, not write access.
     */
    public void grantBackupPermission(Context context, final String packageName) {
        context.grantUriPermission(packageName,
                DataBackupContentProvider.CONTENT_URI,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void showToast(Context context, int strResId) {
        Toast.makeText(context, strResId, Toast.LENGTH_LONG).show();
    }

    // the member LaunchItemSelectorPrompt calls
    /**
     * Whether sessions with remotable assets may be resumed; on unless turned off.
     */
    public static boolean isSessionResumptionEnabled(Context context) {
        // Reads through getAppSharedPreferences, so the first call also runs the one-time
        // preference copy; resumption is on when the key is unset.
        return getAppSharedPreferences(context).getBoolean("SessionResumptionEnabled", true);
    }

    // the members PrintManager calls (the print file lives where getCacheFilePath points)
    public static boolean hasEnoughInternalStorage(Context context, long size) {
        // getUsableSpace counts only space this app may write; the comparison is strict, and a
        // missing cache directory gives false.
        String dir = getCacheDirPath(context);
        return dir != null && new File(dir).getUsableSpace() > size;
    }

    public static void writeInternalFile(Context context, String fileName, byte[] data, boolean append) {
        // Opening without append truncates the file; try-with-resources closes the stream even
        // when the write throws.
        try (java.io.FileOutputStream out =
                new java.io.FileOutputStream(getCacheFilePath(context, fileName), append)) {
            out.write(data);
        } catch (IOException e) {
            // Failures are only logged, so the caller can't tell whether the data landed.
            Logger.errorWithThrowable(TAG, "Error writing " + fileName, e);
        }
    }

    // the member PresentationMouseHandleView calls
    /** Views can capture the mouse pointer (API 26 and later). */
    public static boolean supportsPointerCapture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // the member AuxImKeyboard calls
    /**
     * Whether one ENTER may reach the extra keyboard twice (from the input method and as the
     * key), as under Chrome OS.
     */
    public static boolean needsEnterKeyDebounce() {
        return isChromeOs();
    }

    // the members VMwareViewPcoipActivity calls
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * A fold or unfold changes the screen the app is shown on: its size in dp.
     */
    public static boolean isFoldStateChanged(Configuration before, Configuration after) {
        // Compares only the size in dp, so any change of screen width or height reports true.
        return before.screenWidthDp != after.screenWidthDp
                || before.screenHeightDp != after.screenHeightDp;
    }

    /**
     * Drops what this class keeps for the whole process (the keyguard service, the display size,
     * the instance) when the launcher goes away.
     */
    public static void releaseResources(Context context) {
        // The chromeOs flag, the loaded hcConfig and the trusted issuers are kept as they are.
        keyguardManager = null;
        cachedDisplaySize = null;
        instance = null;
    }

    /**
     * The new-feature dialog (dialog 17 of the launcher): no screen of this version builds it.
     */
    public static boolean isFeatureDialogSupported() {
        return false;
    }

    /**
     * The platform has the USB host API (Android 3.1 and later) that USB redirection uses.
     */
    public static boolean isUsbSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    // the members DesktopHelper calls
    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsPresentation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    // members DesktopHelper calls
    /**
     * A window reads its own bounds (WindowManager.getCurrentWindowMetrics, API 30 and later), so
     * an activity started on another display sizes itself.
     */
    public static boolean hasWindowBoundsApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    // the member GreenboxActivity calls
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
