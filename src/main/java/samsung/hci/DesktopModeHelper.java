/*
 * Checks once, when built, whether the device offers the desktop-mode system service, and
 * remembers the answer. The constructor looks the service up by the name "desktopmode" and keeps
 * the manager and the context. It sets the supported flag from whether the lookup returned null,
 * then logs the outcome. isSupported only returns that stored flag, so it never checks the device
 * again.
 */
package samsung.hci;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.samsung.android.desktopmode.SemDesktopModeManager;

import java.util.HashMap;

final class DesktopModeHelper {
    protected Context context = null;
    private boolean supported = true;
    private SemDesktopModeManager desktopModeManager = null;
    private static HashMap<String, SemDesktopModeManager.EventListener> listeners = new HashMap<String, SemDesktopModeManager.EventListener>();

    protected DesktopModeHelper(Context context) {
        int osVersion = Build.VERSION.SDK_INT;
        String versionInfo;
        this.context = context;

        desktopModeManager = (SemDesktopModeManager) context.getSystemService("desktopmode");
        if (this.desktopModeManager != null) {
            supported = true;
            versionInfo = "hci:ShciDesktopMode Support this feature on OS SDK ver : " + osVersion + " with " + Build.VERSION.SEM_INT;
        } else {
            supported = false;
            versionInfo = "hci:ShciDesktopMode Does not support this feature. No SDK";
        }

        Log.d("Shci", versionInfo);
    }

    protected boolean isSupported() {
        return supported;
    }
}
