package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.appshift.AppShiftHelper;
import com.vmware.view.client.android.appshift.FileItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app-switcher channel of the native session library behind the native methods
 * of AppShiftHelper (a Robolectric shadow; registered in robolectric.properties). The channel
 * carries the app's requests to the agent on the remote desktop, which opens, switches and closes
 * its applications and windows; that agent commands another machine and is not rebuilt here: each
 * request is kept in {@link #requests} ("launchServerApp 7", ...) and taken, and nothing is
 * reported back.
 */
@Implements(AppShiftHelper.class)
public class ShadowAppShiftHelper {

    /** The requests sent to the remote side's agent, oldest first. */
    public static final List<String> requests = new ArrayList<>();

    @Resetter
    public static void reset() {
        requests.clear();
    }

    private static boolean send(String request, Object argument) {
        requests.add(request + " " + argument);
        return true;
    }

    @Implementation
    protected void loadClazz() {
    }

    @Implementation
    protected static boolean openServerFiles(int length, FileItem[] files) {
        return send("openServerFiles", length);
    }

    @Implementation
    protected static void getServerIcons(int length, String[] hashs) {
        send("getServerIcons", String.join(",", hashs));
    }

    @Implementation
    protected static boolean getServerFileTypes(int length, FileItem[] fileTypes) {
        return send("getServerFileTypes", length);
    }

    @Implementation
    protected static boolean launchServerApp(int id) {
        return send("launchServerApp", id);
    }

    @Implementation
    protected static boolean getServerInfo(int flag) {
        return send("getServerInfo", flag);
    }

    @Implementation
    protected static boolean switchToServerWindow(int oid) {
        return send("switchToServerWindow", oid);
    }

    @Implementation
    protected static boolean minimizeWindow(int oid) {
        return send("minimizeWindow", oid);
    }

    @Implementation
    protected static boolean maximizeWindow(int oid) {
        return send("maximizeWindow", oid);
    }

    @Implementation
    protected static boolean restoreWindow(int oid) {
        return send("restoreWindow", oid);
    }

    @Implementation
    protected static boolean closeServerWindow(int oid) {
        return send("closeServerWindow", oid);
    }

    @Implementation
    protected static boolean updateServerFavFiles(int length, int[] ids) {
        return send("updateServerFavFiles", Arrays.toString(ids));
    }

    @Implementation
    protected static boolean updateServerFavApps(int length, int[] ids) {
        return send("updateServerFavApps", Arrays.toString(ids));
    }
}
