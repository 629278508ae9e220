/*
 * Connects an app to the bound service of an installed anchor app whose signing certificate checks
 * out, and forwards SDK calls to it. initialize must run first: it stores the context, binds and
 * waits on a latch until BindingConnection hands over the service stub, then builds the singleton,
 * whose constructor may hook the process lifecycle to report launch data. Each public instance
 * method first binds again if the shared static anchorService is unset, then calls it, and most
 * turn failures into SDKException through handleException and throwIfError. DeathWatcher and
 * onServiceDisconnected clear the shared service so the next call binds again. A connection whose
 * status check succeeds stores the anchor package in default shared preferences for later lookups.
 */
package com.lanrilor.sdk;

import logmanager.LoggingConfig;
import logmanager.LoggingManager;
import logging.SDKLogManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import eventlog.EventLogger;
import logging.profile.LoggingProfile;
import logging2.LegacyLogger;
import json.JsonParser;
import opdata.OperationalReporter;
import util.SignatureVerifier;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The entry point into the SDK. The SDKManager publishes the main API to the SDK.
 */
public final class SDKManager {

    /**
     * Accepted certificate values; findAnchorPackage passes them to SignatureVerifier.verify
     * together with the first signing certificate of a candidate package.
     */
    private static final String[] signatureHashes = {
            "MIICUTCCAbqgAwIBAgIES2IHpTANBgkqhkiG9w0BAQUFADBtMRAwDgYDVQQGEwdVbmtub3duMRAwDgYDVQQIEwdVbmtub3duMRAwDgYDVQQHEwdVbmtub3duMREwDwYDVQQKEwhBaXJXYXRjaDEQMA4GA1UECxMHVW5rbm93bjEQMA4GA1UEAxMHVW5rbm93bjAeFw0xMDAxMjgyMTU0NDVaFw0zNzA2MTUyMTU0NDVaMG0xEDAOBgNVBAYTB1Vua25vd24xEDAOBgNVBAgTB1Vua25vd24xEDAOBgNVBAcTB1Vua25vd24xETAPBgNVBAoTCEFpcldhdGNoMRAwDgYDVQQLEwdVbmtub3duMRAwDgYDVQQDEwdVbmtub3duMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCb6dXyXFztqu+0UJrhhQ5JejJokKxntGLeJ/IiTxJzXYMqe13slO8bh5bSvOOCfHTTSakOeaI5E1jBAgs0+5v0s90VGKBkAHk+85/XpfuJarf8q66w7aIAc5FtB12SYONLLdCJXSVooOwmWY8bL16OWFH+RHm/gDf1hwXX4dEMjQIDAQABMA0GCSqGSIb3DQEBBQUAA4GBAFeiL6z869Z8JVJvdNGOLC05GnozgceBbxdL9gAIJvW5jZ/J9wRYQiJijhiXG3mhDluhXkncqaT0IA8gjFyoYRosKL3S6FN6cT+o4XdfwXjWNGzfJ88jiOd12QaUOC8WAhxOMPr5jYYg72f1+a2jcNu9CawhsDWt4HEjSccI7t/M",
            "MIIDVTCCAj2gAwIBAgIEWsP6ujANBgkqhkiG9w0BAQsFADBbMQswCQYDVQQGEwJ1czELMAkGA1UECBMCZ2ExDDAKBgNVBAcTA2F0bDERMA8GA1UEChMIYWlyd2F0Y2gxDDAKBgNVBAsTA2RldjEQMA4GA1UEAxMHYW5kcm9pZDAeFw0xNTA1MDEyMDIzMjJaFw00MjA5MTYyMDIzMjJaMFsxCzAJBgNVBAYTAnVzMQswCQYDVQQIEwJnYTEMMAoGA1UEBxMDYXRsMREwDwYDVQQKEwhhaXJ3YXRjaDEMMAoGA1UECxMDZGV2MRAwDgYDVQQDEwdhbmRyb2lkMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvBxFngKwo5Mjeoj3V7Z3pfplXL/TGIfy0b3en9WefnPG/WMgOPA1pHWpZWeVLezB1YNvlVtZKAEt/3GJffOnrH78T8o6TmWek4BUpRllJpWCb1igzhjlIVXCkBRea4r4EHlDsKvrLZYR+NrisZWtkb7UJVgIr3qn2RAraHVP82uPDj9twVvto1ICNao0znCGNlGbZbnlTTNzHMEUSzbJS/dwk2FLl+8bh9xDwvT6O2DguvbssZHxi1LmAdsXGiV53oSFEYj1rdYzJXPy36t5ozb9LTukcVo3LKwwqx8lZoXWT3IDk2Lm7A9sP09pt05TjutfxRIhY51mhxsnV4zYmQIDAQABoyEwHzAdBgNVHQ4EFgQUxYhKWryVx5HUALSLxmYJWNdhMk4wDQYJKoZIhvcNAQELBQADggEBAKm9NVEH2O0pTFG0ODGZAvqBcOZ5eKArJaGa/VEXjBVXMoQL5ahyftpHAbha89YA8fMOi/pivHq0vAhpqr9pJaeXnyDQtDN4NkzVLCeEqor9H/XKA2PJt9Q2I1yUbhK6Mj3xqie6oHvuz0ObaZ41ivz+3QsIoPRBNmxVolox73yc3okxnRIon6K1v8bpRqanzwcYVoPRBfAXqZuFbwandEvMrf1dM9d80BX//C7OVdCpagMX+oHCOD3XIoRQWenTMFW7A1y19YVHDmpkP7iXV3ihnHsXoqmDheudEe0XonfjVJQ1nuYYhZJbg6+dUxB7h7Hl8x88yXRtY3f7fAZPICg=",
            "MIICtDCCAZygAwIBAgIET1opTDANBgkqhkiG9w0BAQUFADAcMRowGAYDVQQDExFBaXJXYXRjaCBBaXJXYXRjaDAeFw0xMjAzMDkxNjAxMTZaFw0zOTA3MjYxNjAxMTZaMBwxGjAYBgNVBAMTEUFpcldhdGNoIEFpcldhdGNoMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhyHNobIB9VU45Eu/MoL/Hq6M7kyBueeaxy5qXdSRyemY38DiPDoMo2gZaw5+O7keHfWMDYcb2pxPoG0aDwho30X/qhtxYYffY30/OSJN/bXSOTMZOGXxahgsNyWcmvYX2LG+K12Bqybn8eGBLxUKR2O9aItZ79JBkXYBs69Ow3S143WA4AUfx7nwf29nOTVBW0m4vANS1gSpLJdhTxm+xUY17yrqsRAjnqFMHRAmRV+HWLfatc2gpTkFCYR33ih8zFHJcDynHNQlAzNdmS/gcjZShzSL8NO9Wayins4oMl2AE1PsubnzlQrxx8D5A5Bkp0vMFPn0NQHVPd6Ce2fDOwIDAQABMA0GCSqGSIb3DQEBBQUAA4IBAQAx7/dj+fMc7q39FrqfeeliTxT9gh0byX0U5aIVYryTuKVZAHczS6hTppax3XLAM/IRD78aQjgJPdYz+i3+/xxnvgWTU+d7Q9oHMfmsvXdObwN80oYF2mNnAbGh6S0g+DPxDG9xbthWS9RGvQwwAk/RCJq9yDo5B2hlj2hw+o8Gz4jP9gZZBdQCQlLIQ9Tr92DAa/NkeOHVkM11uTlLYKpcdLkklTe/nzHDSyDw8N94iW2kMaw0NTiiFdsdu3geC6+OkXjcsvynL+vxcm70+QjLiTI6wceW1UcLa4WA41c9OrV9pljCrS4M5cELcbWm5raCbw/nEhTrebdsGTn9Qgzn"
    };

    /**
     * Version reported by the connected service; it is reset to 0 whenever the service is cleared.
     */
    private static int serviceVersion = 0;

    /*
     * This object is used to invoke service calls.
     */
    static AnchorService anchorService = null;

    /**
     * Singleton instance
     */
    private static SDKManager instance = null;

    /**
     * Set by initialize and required by binding, package lookups and every service call;
     * bindToAnchorService refuses to run while it is null.
     */
    private static Context appContext = null;

    /**
     * A fresh latch is created for each bind attempt and counted down by onServiceConnected. It is
     * null whenever no attempt is waiting.
     */
    private static CountDownLatch bindLatch = null;

    /**
     * Package chosen by findAnchorPackage for the current binding; onServiceConnected writes it to
     * preferences as the enrolled anchor.
     */
    private static String anchorPackageName = null;

    /**
     * Initializes the SDK resources and returns an SDKManager object. This function establishes
     * a binding with the anchor service so it has to be called on a worker/async Thread instead of the main
     * thread.
     * @param context the application's context
     * @return the SDKManager instance
     * @throws SDKException
     */
    public synchronized static SDKManager initialize(Context context) throws SDKException {
        //Need the context in order to bind to the service.
        appContext = context;
        // Binding must come before getInstance, which throws SDK_BINDING_SERVICE_ERROR if
        // anchorService is still unset after the wait.
        bindToAnchorService();
        getInstance();
        LoggingManager.INSTANCE.configure(LoggingConfig.DEFAULT);
        // initLogging dereferences instance, so it has to run after getInstance has created it.
        initLogging(context);
        return instance;
    }

    private static void initLogging(Context context) {
        SDKLogManager.INSTANCE.initializeDefaultLogger(context);
        try {
            LoggingProfile loggingProfile = LoggingManager.INSTANCE.getProfileFactory().getLoggingProfile(context, instance);
            // An enabled profile supplies the level; otherwise the level falls back to INFO.
            if (loggingProfile.isEnabled()) {
                SDKLogManager.INSTANCE.setLogLevel(loggingProfile.getLevel());

            } else {
                SDKLogManager.INSTANCE.setLogLevel(Log.INFO);
            }
            // An SDKException from here or from the profile lookup is only logged, so initialize
            // still returns the instance.
            instance.fetchSettingsFlag("LoggingSettingsV2");
        } catch (SDKException e) {
            Log.e("LanriLorSDK", "LanriLorSDKException during initialising logging PG");
        }
    }

    /**
     * Configures Operational Reporting feature.
     * When enabled, application lifecycle is registered with {@link ProcessLifecycleOwner}.
     * On the ON_START lifecycle event, if the reporting interval is reached,
     * App details are reported to Anchor app.
     */
    private void setupOperationalReporting() {
        OperationalReporter notifier = OperationalReporter.INSTANCE;
        // Framework-integrated apps skip the lifecycle hook entirely, so reportOpData is never
        // triggered from here for them.
        if (notifier.isFrameworkIntegrated()) {
            EventLogger.info("SDKManager", "Framework integrated application. Disabling operational data reporting to Anchor app.");
            return;
        }

        EventLogger.info("SDKManager", "Client SDK only integration. Enabling operational data reporting to Anchor app.");
        // Called from the constructor, so the observer is registered once, when the singleton is
        // first created.
        registerLifecycleObserver(this);
    }

    /**
     * Registers a {@link LifecycleObserver} to monitor Application's life cycle.
     * Ensures the observer is registered from Main thread; the event is sent from a worker thread.
     * @param manager - SDKManager instance
     */
    private static void registerLifecycleObserver(final SDKManager manager) {
        EventLogger.info("SDKManager", "Registering app lifecycle observer for operational data reporting.");

        // initialize is documented to run on a worker thread, so registration is posted to the
        // main looper rather than done inline.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_START)
                    public void onForeground() {
                        // reportOpData may call bindToAnchorService, which can wait up to 30
                        // seconds on the latch. Running it on a new thread keeps each ON_START
                        // from blocking the main thread, and failures are only logged.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    EventLogger.info("SDKManager", "Reporting opdata launch event from Client SDK");
                                    manager.reportOpData("launch");
                                } catch (SDKException e) {
                                    EventLogger.error("SDKManager", "Failed to report launch event", e);
                                }
                            }
                        }).start();
                    }

                });
            }
        });
    }

    /**
     * Binds to the anchor service and waits for the connection.
     * @throws SDKException
     */
    private synchronized static void bindToAnchorService() throws SDKException {

        // throwIfError raises SDKException for codes whose status is zero or less.
        if (appContext == null) {
            throwIfError(SDKStatusCode.SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT);
        }

        // Already bound: every caller reuses the existing stub and no new binding is made.
        if (anchorService != null) {
            return;
        }
        boolean result = false;
        // The latch must exist before bindService, because onServiceConnected counts it down.
        bindLatch = new CountDownLatch(1);
        // Returns null when no candidate is installed with a verified certificate; the empty check
        // below covers both cases.
        anchorPackageName = findAnchorPackage(appContext);
        if (anchorPackageName == null || anchorPackageName.isEmpty()) {
            EventLogger.warn("LanriLorSDK", "Error in retrieving the AnchorApp. Binding Failed!!");
            throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        // Resolves the service class inside the chosen package, since binding needs an explicit
        // ComponentName.
        String bindPackage = findAnchorServiceClass(anchorPackageName);
        if (bindPackage == null || bindPackage.isEmpty()) {
            EventLogger.warn("LanriLorSDK", "Error in retrieving the Classname for binding. Binding Failed!!");
            throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        Intent intent = new Intent().setComponent(new ComponentName(anchorPackageName, bindPackage));

        try {
            // A SecurityException leaves result false, so it is reported through the same error
            // path as a refused bind.
            result = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            EventLogger.error("LanriLorSDK", "This application does not have permission to bind to AnchorSDK Service.", e);
        }

        if (!result) {
            throwIfError(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        } else {
            try {
                // ServiceConnection callbacks are delivered on the main thread, so waiting here on
                // the main thread would only end when the 30-second timeout expires. The latch is
                // released either on connection or on a failure inside onServiceConnected.
                bindLatch.await(30000, TimeUnit.MILLISECONDS);
                // Clearing the latch after the wait means later connection callbacks, such as a
                // reconnection, skip countDown.
                bindLatch = null;
            } catch (InterruptedException e) {
                handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
            }
        }
    }

//  Check from which package to bind to
//  Priority is
//  1. if enrolled with specific anchor app
//      - check if anchor app pkg exists and signature matches
//      - return the pkg name
//  2. Check if Agent or Workspace/VMwareWorkspace app is installed on the device and has valid signature
//      - return the anchor app pkg name
//  3. None of above give error

    /**
     * Returns the package name of an installed anchor app whose signature is verified, preferring the
     * anchor app the application was enrolled with.
     *
     * @param context the application's context
     * @return the anchor package name, or null if none is installed
     */
    public static String findAnchorPackage(Context context) {

        String idolatedPackagedName = null;
        // Empty string when nothing has been enrolled yet, because getEnrolledAnchorPackage
        // defaults to "".
        String previousPackgeName = getEnrolledAnchorPackage(context);

        if (!TextUtils.isEmpty(previousPackgeName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().
                        getPackageInfo(previousPackgeName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                Log.d("LanriLorSDK", "Enrolled anchor app is present, using same package: " + previousPackgeName + " for service binding");
                // A present but unverified enrolled package is not returned; the search falls
                // through to the fixed list below.
                if (SignatureVerifier.verify(signatures[0].toByteArray(), signatureHashes)) {
                    return previousPackgeName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("LanriLorSDK", "Previous enrolled anchor package is not present, trying with anchor app packages list");
            }
        }

        // The first installed package that verifies wins. For example, if the Agent package is
        // missing but the Workspace ONE package is installed and verifies, the loop returns
        // "com.lanrilor.vmworkspace" at index 1. An installed package that fails verification is
        // skipped silently.
        for (int i = 0; i < AnchorPackages.packages.length; i++) {
            String pkgName = AnchorPackages.packages[i];

            try {
                PackageInfo packageInfo = context.getPackageManager().
                        getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                if (SignatureVerifier.verify(signatures[0].toByteArray(), signatureHashes)) {
                    idolatedPackagedName = pkgName;
                    String anchorAppName = AnchorPackages.names[i];
                    Log.i("LanriLorSDK", anchorAppName +
                            " is installed. Returning " + anchorAppName +
                            " as the Binding Package");
                    break;
                }

            } catch (PackageManager.NameNotFoundException e) {
                String anchorAppName = AnchorPackages.names[i];
                String infoMsg = anchorAppName + " is not installed on device.";

                // The last entry has no successor to mention, and this check keeps names[i + 1]
                // inside the array.
                if (i != (AnchorPackages.packages.length - 1)) {
                    infoMsg +=
                            " Searching for " + AnchorPackages.names[i + 1] + " now";
                }
                Log.d("LanriLorSDK", infoMsg);
            }
        }

        if (idolatedPackagedName == null) {
            Log.d("LanriLorSDK", "Agent and Workspace, neither is installed. Returning null as the binding Package");
        }

        return idolatedPackagedName;
    }

    /**
     * Reads the package stored by onServiceConnected, or "" if it was never written or was cleared
     * after a failed status check.
     */
    public static String getEnrolledAnchorPackage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("awSdkEnrolledAnchorAppPkgName", "");
    }


    /**
     * Returns the class name of the first service handling the SDK action whose package equals
     * bindingPackageName, ignoring case. Returns null if no service matches or none resolve.
     */
    private static String findAnchorServiceClass(String bindingPackageName) {
        PackageManager packageManager = appContext.getPackageManager();
        Intent serviceQueryIntent = new Intent("com.lanrilor.sdk.ILanriLorSDKService");
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(serviceQueryIntent, PackageManager.GET_META_DATA);

        if (resolveInfo != null && !resolveInfo.isEmpty()) {
            Iterator i = resolveInfo.iterator();
            while (i.hasNext()) {
                ResolveInfo info = (ResolveInfo) i.next();
                Log.v("LanriLorSDK", "Found Anchor package : " + info.serviceInfo.packageName);
                if (bindingPackageName.equalsIgnoreCase(info.serviceInfo.packageName)) {
                    Log.d("LanriLorSDK", "Anchor package matches the bindingPackageName.");
                    return info.serviceInfo.name;
                }
            }
        } else {
            Log.e("LanriLorSDK", "resolveInfo is null or empty! No Anchor package found!!");
        }
        return null;
    }

    /**
     * This is a private method responsible for initializing the instance of SDK Manager via the service.
     */
    private static synchronized SDKManager getInstance() throws SDKException {

        // Both the context and a live service are required, so this fails when the bind wait timed
        // out or the connection callback failed before setting anchorService.
        if (appContext == null || anchorService == null) {
            throw new SDKException(SDKStatusCode.SDK_BINDING_SERVICE_ERROR);
        }

        // The singleton is created once; its constructor runs setupOperationalReporting, so
        // reporting is set up only on first creation.
        if (instance == null) {
            instance = new SDKManager();
        }

        return instance;
    }

    /**
     * Sets up operational data reporting.
     */
    private SDKManager() {
        setupOperationalReporting();
    }

    protected static void throwIfError(SDKStatusCode responseValue) throws SDKException {
        // Positive status codes count as success and return quietly; zero or below logs the
        // message and throws.
        if (responseValue.getStatusCode() <= 0) {
            Log.e("LanriLorSDK", responseValue.getStatusMessage());
            throw new SDKException(responseValue);
        }
    }

    /**
     * Whether this throws depends entirely on the status code given, so callers can continue and
     * return default values when it does not.
     */
    protected static void handleException(Exception e, SDKStatusCode code) throws SDKException {
        Log.e("SDKManager", "", e);
        throwIfError(code);
    }

    /**
     * Represents a big string containing response if any from the service.
     *
     * @throws SDKException
     */
    public String getServiceResponse() throws SDKException {
        String serviceVal = null;
        // Binds again if the service was lost since the last call; this is a no-op while
        // anchorService is set.
        bindToAnchorService();

        try {
            serviceVal = anchorService.getResponse();
        } catch (Exception e) {
            handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // A null reply, whether returned by the service or left after a handled exception, becomes
        // SDK_SERVICE_EMPTY_RESPONSE.
        if (serviceVal == null) {
            throwIfError(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }
        return serviceVal;
    }

    /**
     * Asks the anchor service to tell this app of SDK profile updates.
     *
     * @return false when the app may not register
     */
    public boolean registerSDKProfileUpdateListener() throws SDKException {
        boolean registered = false;
        bindToAnchorService();
        try {
            // The service registers the caller by this app's own package name.
            registered = anchorService.registerProfileUpdateListener(appContext.getPackageName());
        } catch (Exception e) {
            handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return registered;
    }

    public LoggingProfile getSettings() throws SDKException {
        LoggingProfile loggingProfile = null;
        bindToAnchorService();
        String jsonValue = null;
        try {
            // JSON is parsed into a LoggingProfile only when the service returns text; a parse
            // failure goes through the exception path.
            jsonValue = anchorService.getSettingsJson();
            if (jsonValue != null) {
                JsonParser jsonParser = new JsonParser();
                loggingProfile = jsonParser.parse(jsonValue, LoggingProfile.class);
            }
        } catch (Exception e) {
            handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }

        // Either a missing JSON string or a null parse result is reported as an empty response.
        if (loggingProfile == null || jsonValue == null) {
            throwIfError(SDKStatusCode.SDK_SERVICE_EMPTY_RESPONSE);
        }

        return loggingProfile;
    }

    public boolean queryStatus(String msg) throws SDKException {
        boolean status = false;
        bindToAnchorService();
        int res;

        try {
            // Unlike the other calls, a failure here is logged and turned into false instead of
            // going through handleException.
            res = anchorService.queryStatus(msg);
        } catch (Exception e) {
            LegacyLogger.logError(e.getMessage(), e);
            return false;
        }

        // A reply of 1 always means true, and 0 means true only for a null message. For example,
        // queryStatus("x") returning 0 gives false, while queryStatus(null) returning 0 gives
        // true; any other reply gives false.
        if (msg == null && res == 0) {
            status = true;
        } else if (res == 1) {
            status = true;
        }

        return status;
    }

    /**
     * Asks the Anchor Service to fetch the settings flag for the given key.
     *
     * @param key key
     * @return the result reported by the Anchor Service, false on failure
     */
    public boolean fetchSettingsFlag(String key) throws SDKException {

        boolean result = false;
        bindToAnchorService();
        try {
            // Stays false when the call throws and handleException does not rethrow for this code.
            result = anchorService.fetchSettingsFlag(key);
        } catch (Exception e) {
            handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return result;
    }

    /**
     * Report Client SDK application details to Anchor app.
     * @param appLauchEventName - Event name.
     * @throws SDKException - thrown in exception cases.
     */
    public void reportOpData(String appLauchEventName) throws SDKException {

        bindToAnchorService();

        OperationalReporter reporter = OperationalReporter.INSTANCE;
        // Stops here when the reporter decides the reporting interval has not yet been reached.
        if (!reporter.isReportingDue(appContext)) {
            EventLogger.info("SDKManager", "Client SDK operational data interval is not reached. Not reporting event.");
            return;
        }

        try {
            String app = appContext.getPackageName();
            ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(app, 0);
            String appName = appContext.getPackageManager().getApplicationLabel(applicationInfo).toString();

            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(app, 0);
            String appBuildNum = "";
            // getLongVersionCode exists from API 28 (P); older releases read the int versionCode
            // field. String concatenation turns the number into text, so code 42 becomes "42".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appBuildNum += packageInfo.getLongVersionCode();
            } else {
                appBuildNum += packageInfo.versionCode;
            }

            String clientSdkVersion = reporter.getClientSdkVersion();
            EventLogger.info("SDKManager", "Reporting Client SDK operational data event: " + appLauchEventName);

            // Six string entries are sent, matching the capacity given to the Bundle.
            Bundle opDataBundle = new Bundle(6);
            opDataBundle.putString("eventName", appLauchEventName);
            opDataBundle.putString("appPackageName", app);
            opDataBundle.putString("appName", appName);
            opDataBundle.putString("appVersion", packageInfo.versionName);
            opDataBundle.putString("appBuildNum", appBuildNum);
            opDataBundle.putString("clientSDKVersion", clientSdkVersion);

            anchorService.reportOpData(opDataBundle);
            // The timestamp is stored only after reportOpData returns without throwing, so a
            // failed report is not recorded as sent. apply writes it asynchronously.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .putLong("opDataHubReportingTimeStamp", System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
    }

    /**
     * Uploads the last of the given application log files to the anchor app through a parcelFileDescriptor.
     *
     * @param applicationLogs the list of files that require upload
     * @return true in case the upload was successful
     * @throws SDKException
     */
    public boolean uploadApplicationLogs(List<String> applicationLogs) throws SDKException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        bindToAnchorService();
        // Starting from the FAIL code means a null or empty list never calls the service and
        // returns false.
        int uploadLogsResult = SDKStatusCode.SDK_RES_FAIL.getStatusCode();

        try {
            if (applicationLogs != null && !applicationLogs.isEmpty()) {

                // Only the last path in the list is opened, read-only. A missing file throws here
                // and goes to handleException.
                parcelFileDescriptor = ParcelFileDescriptor.open(
                        new File(applicationLogs.get(applicationLogs.size() - 1)),
                        ParcelFileDescriptor.MODE_READ_ONLY);

                if (parcelFileDescriptor != null) {
                    uploadLogsResult = anchorService.uploadLogs(parcelFileDescriptor);
                }
            }

            Log.i("LanriLorSDK", "Result of uploading the application logs to anchor app : " + (uploadLogsResult == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode() ? "SUCCESS!!!" : "FAIL!!"));

            // SUCCESS returns true and FAIL returns false; the finally block still closes the
            // descriptor on both returns.
            if (uploadLogsResult == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                return true;
            } else if (uploadLogsResult == SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
                return false;
            }
        } catch (Exception e) {
            handleException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        } finally {
            // The descriptor is closed on every path once the service call has returned or failed.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    Log.e("LanriLorSDK", "Exception while closing pfd during upload application logs");
                }
            }
        }

        // Codes other than SUCCESS and FAIL reach here. Those below FAIL throw through their own
        // SDKStatusCode; any others return false.
        if (uploadLogsResult < SDKStatusCode.SDK_RES_FAIL.getStatusCode()) {
            throwIfError(SDKStatusCode.valueOf(uploadLogsResult));
        }

        return false;
    }

    /**
     * One shared recipient is linked by onServiceConnected and unlinked by binderDied, so both
     * must use this same object.
     */
    private static final IBinder.DeathRecipient deathRecipient = new DeathWatcher();

    /**
     * A ServiceConnection implementation used for binding to Anchor Service from client End.
     */
    private static ServiceConnection serviceConnection = new BindingConnection();


    //    A nested class that implements DeathRecipient to receive a callback when binder dies.
    private static class DeathWatcher implements IBinder.DeathRecipient {
        /**
         * Called when the process hosting the anchor service binder dies. Unregisters this
         * recipient and tries to bind again.
         */
        public void binderDied() {

            Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Binder process is killed!! De-Registering the DeathRecipient!!");
            // A local copy is taken so the binder can be unlinked even though the shared field is
            // cleared right after.
            AnchorService deadService = anchorService;
            if (deadService != null) {
                deadService.asBinder().unlinkToDeath(deathRecipient, 0);
            }
            // Clearing the stub makes bindToAnchorService below perform a full new bind instead of
            // returning early.
            anchorService = null;
            serviceVersion = 0;

            try {
                Log.i("LanriLorSDK", "Inside DeathRecipient.binderDied(). Called 'connect' to try and bind again!!");
                // Death notices arrive on a binder thread, not the main thread, so waiting on the
                // latch here does not block the connection callback.
                bindToAnchorService();
            } catch (SDKException e) {
                Log.e("LanriLorSDK", "Exception when trying to bind again in binderDied() callback!!!" + e);
            }

        }
    }

    // A nested class that implements ServiceConnection. This is used to receive the anchor service object
    // that the SDKManager uses for its calls.
    private static class BindingConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the raw binder as the AnchorService interface used by every SDKManager call.
            AnchorService sdkManager = AnchorService.Stub.asInterface(service);
            int version;
            try {
                version = sdkManager.getVersion();
                //version 4 implementation is to register the client sdk.
                if (version > 3) {
                    // Only services reporting a version above 3 receive this registration call.
                    sdkManager.registerClient(appContext.getPackageName());
                }

                // The stub is published before countDown, so the thread waiting in
                // bindToAnchorService sees it once the latch opens.
                anchorService = sdkManager;
                serviceVersion = version;
                if (bindLatch != null) {
                    bindLatch.countDown();
                }

                // create shared pref and add values
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                // On a successful status the chosen package is stored for findAnchorPackage to try
                // first next time; otherwise both enrollment keys are cleared so the fixed list is
                // searched.
                if (anchorService.getStatus() == SDKStatusCode.SDK_RES_SUCCESS.getStatusCode()) {
                    editor.putString("awSdkEnrolledAnchorAppPkgName", anchorPackageName).commit();
                } else {
                    editor.putString("awSdkEnrolledAnchorAppPkgName", "").commit();
                    editor.putString("awSdkEnrolledAnchorAppPkgNameVersion", "").commit();
                }

                EventLogger.debug("LanriLorSDK", "Registering the DeathRecipient!!");
                // Links the shared DeathWatcher so binderDied can clear the stub and bind again.
                service.linkToDeath(deathRecipient, 0);

            } catch (Exception e) {
                // The waiting thread is released even on failure, so it does not sit for the full
                // 30 seconds. If getVersion or registerClient threw, anchorService stays unset and
                // getInstance then fails.
                if (bindLatch != null) {
                    bindLatch.countDown();
                }
                EventLogger.error("LanriLorSDK", "Exception on service connection", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            EventLogger.warn("LanriLorSDK", "service disconnected");
            // Clearing the stub makes the next SDK call bind again through bindToAnchorService.
            anchorService = null;
            serviceVersion = 0;
        }
    }
}
