package com.vmware.view.client.android.dex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Tells whether the device runs in Samsung DeX (desktop) mode. Samsung's framework marks it in the
 * Configuration with the fields SEM_DESKTOP_MODE_ENABLED and semDesktopModeEnabled; devices
 * without DeX have neither. For the session screen it also finds the second display and, while a
 * session is on in DeX mode, tells it of a display that comes or goes (ACTION_ENTER/EXIT_DEX_MODE).
 */
public final class DexController {
    private static final DexController instance = new DexController();

    public static final String ACTION_ENTER_DEX_MODE = "com.vmware.view.client.android.DexManager.ACTION_ENTER_DEX_MODE";
    public static final String ACTION_EXIT_DEX_MODE = "com.vmware.view.client.android.DexManager.ACTION_EXIT_DEX_MODE";
    private static final String PERMISSION = "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST";

    private Context context;
    private boolean sessionActive;

    /**
     * While a session is on and the device is in DeX mode, a display that comes or goes is told
     * to the session screen as an enter or exit broadcast.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            notifyDexMode(ACTION_ENTER_DEX_MODE);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            notifyDexMode(ACTION_EXIT_DEX_MODE);
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    private DexController() {
    }

    public static DexController getInstance() {
        return instance;
    }

    /** True when the device supports DeX. */
    public boolean isEnabled() {
        try {
            Configuration.class.getField("SEM_DESKTOP_MODE_ENABLED");
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public void init(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
            DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            manager.registerDisplayListener(displayListener, null);
        }
    }

    public void registerReceiver(Context ctx, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_ENTER_DEX_MODE);
        filter.addAction(ACTION_EXIT_DEX_MODE);
        ctx.registerReceiver(receiver, filter, PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver(Context ctx, BroadcastReceiver receiver) {
        ctx.unregisterReceiver(receiver);
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    /**
     * DeX's second screen: in DeX mode, the first display other than the device's own that can show a
     * presentation, else null (outside DeX an external display takes the session's presentation instead).
     */
    public Display getSecondaryDisplay() {
        if (context == null || !isDexMode()) {
            return null;
        }
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0] : null;
    }

    private void notifyDexMode(String action) {
        if (sessionActive && isDexMode()) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, PERMISSION);
        }
    }

    /** True while the device is in DeX mode. */
    public boolean isDexMode() {
        Configuration config = Resources.getSystem().getConfiguration();
        try {
            int enabled = Configuration.class.getField("SEM_DESKTOP_MODE_ENABLED").getInt(null);
            return Configuration.class.getField("semDesktopModeEnabled").getInt(config) == enabled;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
