package com.vmware.view.client.android.dex;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Tells whether the device runs in Samsung DeX (desktop) mode. Samsung's framework marks it in the
 * Configuration with the fields SEM_DESKTOP_MODE_ENABLED and semDesktopModeEnabled; devices
 * without DeX have neither.
 */
public final class DexController {
    private static final DexController instance = new DexController();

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
