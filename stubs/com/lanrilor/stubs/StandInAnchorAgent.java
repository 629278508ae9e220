package com.lanrilor.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.lanrilor.sdk.AnchorService;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SDKStatusCode;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the management (anchor) agent app that the SDK in com/lanrilor binds to: an
 * installed package "com.lanrilor.androidagent" signed with the first certificate SDKManager
 * trusts, exporting the service of action "com.lanrilor.sdk.ILanriLorSDKService". The real agent
 * speaks for a management server that commands the device; this one is plain: it keeps the
 * message tokens it issued and answers queryStatus by them, hands out the logging settings it is
 * given (logging settings, the SDK profile), keeps the enrolled user's credentials, and keeps the registered clients, the reported
 * operational data and the uploaded logs.
 */
public class StandInAnchorAgent extends AnchorService.Stub {

    public static final String PACKAGE = "com.lanrilor.androidagent";

    private final Set<String> issuedTokens = new HashSet<>();
    public final List<String> clients = new ArrayList<>();
    public final List<Bundle> opData = new ArrayList<>();
    public final List<String> uploadedLogs = new ArrayList<>();
    public final Set<String> settingsFlags = new HashSet<>();
    public String settingsJson = "{\"enabled\":false,\"level\":4}";
    /** The SDK profile, handed out as the service response. */
    public String profileJson = "{\"profileGroups\":[]}";
    public final Set<String> profileListeners = new HashSet<>();
    /** The enrolled user; null while the device is not enrolled. */
    public String userName;
    public String password;
    public String userId;
    private final byte[] hmacKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    /** Installs the agent package and its service in the app's Robolectric package manager. */
    public static StandInAnchorAgent install(Application app) throws Exception {
        Field trusted = SDKManager.class.getDeclaredField("signatureHashes");
        trusted.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {
                new Signature(Base64.decode(((String[]) trusted.get(null))[0], Base64.DEFAULT))};
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".SdkService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.lanrilor.sdk.ILanriLorSDKService"));
        // a fresh device: a binding the SDK kept from an earlier run is dropped
        Field bound = SDKManager.class.getDeclaredField("anchorService");
        bound.setAccessible(true);
        bound.set(null, null);
        StandInAnchorAgent agent = new StandInAnchorAgent();
        shadowOf(app).setComponentNameAndServiceForBindService(service, agent);
        return agent;
    }

    /** A token for one message the agent sends to the app (a clear-data command, ...). */
    public synchronized String issueToken() {
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        return token;
    }

    @Override
    public int getVersion() {
        return 4;
    }

    @Override
    public synchronized void registerClient(String packageName) {
        clients.add(packageName);
    }

    @Override
    public int getStatus() {
        return 1;
    }

    @Override
    public String getResponse() {
        return profileJson;
    }

    @Override
    public String getSettingsJson() {
        return settingsJson;
    }

    @Override
    public synchronized int queryStatus(String message) {
        return issuedTokens.contains(message) ? 1 : 0;
    }

    @Override
    public synchronized boolean fetchSettingsFlag(String key) {
        return settingsFlags.contains(key);
    }

    @Override
    public synchronized void reportOpData(Bundle data) {
        opData.add(data);
    }

    @Override
    public synchronized int uploadLogs(ParcelFileDescriptor logs) {
        try (FileInputStream in = new FileInputStream(logs.getFileDescriptor())) {
            uploadedLogs.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private String enrolled(String value) {
        return userName == null ? SDKStatusCode.SDK_RES_DEVICE_NOT_ENROLLED.getStatusMessage() : value;
    }

    @Override
    public synchronized String getEnrollmentUsername(Bundle requestData) {
        return enrolled(userName);
    }

    @Override
    public synchronized String getEnrollmentPassword(Bundle requestData) {
        return enrolled(password);
    }

    /** The app's key for appId: an HMAC-SHA256 of it under this agent's secret, in base64. */
    @Override
    public synchronized String register(Bundle requestData, String appId, boolean forceRefresh) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            return enrolled(Base64.encodeToString(mac.doFinal(appId.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Override
    public synchronized String getUserId(Bundle requestData) {
        return enrolled(userId);
    }

    @Override
    public synchronized boolean updateEnrollmentCredentials(String newUserName, String newPassword) {
        if (userName == null || !userName.equals(newUserName)) {
            return false;
        }
        password = newPassword;
        return true;
    }

    @Override
    public synchronized boolean registerProfileUpdateListener(String packageName) {
        profileListeners.add(packageName);
        return true;
    }
}
