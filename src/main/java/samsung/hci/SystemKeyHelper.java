/*
 * Wraps the platform window-manager extension that asks the system to deliver meta-key events to a
 * given activity. The constructor fetches the singleton and sets the supported flag from whether
 * it was null. setMetaKeyBypass does nothing when the manager or the component is null. Any
 * exception from the request is printed and swallowed, so callers get no failure signal.
 */
package samsung.hci;

import android.content.ComponentName;
import android.os.Build;
import android.util.Log;

import com.samsung.android.view.SemWindowManager;

final class SystemKeyHelper {
    private SemWindowManager windowManager = null;
    private boolean supported = true;

    protected SystemKeyHelper() {
        int osVersion = Build.VERSION.SDK_INT;
        String versionInfo;
        windowManager = SemWindowManager.getInstance();
        if (windowManager != null) {
            supported = true;
            versionInfo = "hci:ShciSystemKey Support this feature on OS SDK ver : " + osVersion + " with " + Build.VERSION.SEM_INT;
        } else {
            supported = false;
            versionInfo = "hci:ShciSystemKey Does not support this feature. No SDK";
        }

        Log.d("Shci", versionInfo);
    }

    protected boolean isSupported() {
        return supported;
    }

    protected void setMetaKeyBypass(ComponentName cn, boolean enable) {
        try {
            if (windowManager != null && cn != null) {
                windowManager.requestMetaKeyEvent(cn, enable);
                Log.d("Shci", "hci:setSystemKeyBypass " + enable + ", " + cn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
