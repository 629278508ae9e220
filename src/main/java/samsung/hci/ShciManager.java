/*
 * Keeps one shared manager whose helpers are built once and used to switch system-key bypass on or
 * off for an activity of the calling app. getInstance returns null until createInstance has run;
 * ShciSdk calls createInstance only after probing support. setSystemKeyBypass checks its inputs
 * against the stored context and the package manager, then passes the request to the system-key
 * helper.
 */
package samsung.hci;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ShciManager {

    protected static Context context = null;
    protected static ShciManager instance = null;

    protected SystemKeyHelper systemKey = null;
    protected DesktopModeHelper desktopMode = null;

    protected ShciManager(Context context) {
        systemKey = new SystemKeyHelper();
        desktopMode = new DesktopModeHelper(context);
    }

    /**
     * Stores the given context on every call but builds the manager only on the first, so later
     * calls change the context that setSystemKeyBypass checks against while the desktop-mode
     * helper keeps the first one.
     */
    protected static void createInstance(Context context) {
        ShciManager.context = context;
        if (instance == null) {
            Log.d("Shci", "hci:ShciManager createInstance");
            instance = new ShciManager(ShciManager.context);
        }
    }

    protected static ShciManager getInstance() {
        Log.d("Shci", "hci:ShciManager getInstance");
        return instance;
    }

    public void setSystemKeyBypass(ComponentName cn, boolean enable)
            throws PackageManager.NameNotFoundException {
        if (context == null) {
            throw new IllegalArgumentException("hci:setSystemKeyBypass context is null.");
        }

        if (cn == null) {
            throw new IllegalArgumentException("hci:setSystemKeyBypass cn is null");
        }

        // the component must belong to the calling package
        if (!context.getPackageName().equals(cn.getPackageName())) {
            throw new IllegalArgumentException("hci:setSystemKeyBypass PackageName is mismatching "
                    + cn.getPackageName());
        }

        // Confirms the component is a declared activity; an unknown one ends as
        // NameNotFoundException with a fixed message and never reaches the helper.
        try {
            ActivityInfo ACInfo = context.getPackageManager().getActivityInfo(cn, 0);
            if (ACInfo != null) {
                Log.d("Shci", "hci:setSystemKeyBypass found package " + ACInfo.packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new PackageManager.NameNotFoundException("hci:setSystemKeyBypass NameNotFoundException");
        }

        systemKey.setMetaKeyBypass(cn, enable);
    }
}
