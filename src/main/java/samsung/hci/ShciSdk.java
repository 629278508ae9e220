/*
 * Entry point that checks the device, probes both hci features and, when either is available,
 * creates the shared manager that later calls go through. getManager returns null until
 * initialize2 has succeeded. isSupported then answers for each feature by asking the helpers owned
 * by that manager, not the short-lived ones built during probing.
 */
package samsung.hci;

import android.content.Context;
import android.util.Log;
import device.DeviceChecker;
import device.ShciException;

public class ShciSdk {

    protected ShciManager manager = null;
    private Context context = null;

    public ShciManager getManager() {
        return manager;
    }

    public String getVersion() {
        // Always yields the text "1.2.0".
        return String.format("%d.%d.%d", 1, 2, 0);
    }


    public void initialize2(Context context) throws ShciException {
        // The context is stored before any check, so if initialize2 then throws ShciException,
        // isSupported finds a context but no manager and returns false instead of throwing.
        this.context = context;

        Log.d("Shci", "hci:-------------------- initialize start --------------------");
        Log.d("Shci", "hci:Shci SDK ver : " + getVersion());
        if (context == null) {
            throw new IllegalArgumentException("hci:context is null.");
        }

        if (!DeviceChecker.isSamsungDevice()) {
            throw new ShciException("hci:This is not Samsung device.", 0);
        }

        SystemKeyHelper systemkeyHelper = new SystemKeyHelper();
        DesktopModeHelper desktopModeHelper = new DesktopModeHelper(context);

        // One supported feature is enough. createInstance builds the manager only while none
        // exists, so a second successful call reuses the first manager.
        if(systemkeyHelper.isSupported() || desktopModeHelper.isSupported()){
            ShciManager.createInstance(this.context);
            manager = ShciManager.getInstance();
            Log.d("Shci", "hci:-------------------- initialize finish --------------------");
        }
        else{
            throw new ShciException("hci:This device does not support hci.", 1);
        }
    }

    // type 1: system key, type 2: desktop mode
    public boolean isSupported(int type) {
        if (context == null) {
            throw new IllegalStateException("hci:initialize() is not Called first.");
        }
        if (manager == null) {
            return false;
        }

        switch (type) {
            case 1:
                SystemKeyHelper systemKeyHelper = manager.systemKey;
                if (systemKeyHelper == null) {
                    throw new IllegalStateException("hci:initialize() is not Called first.");
                }
                return systemKeyHelper.isSupported();
            case 2:
                DesktopModeHelper desktpModeHelper = manager.desktopMode;
                if (desktpModeHelper == null) {
                    throw new IllegalStateException("hci:initialize() is not Called first.");
                }
                return desktpModeHelper.isSupported();
            default:
                throw new IllegalArgumentException("hci:Unknown type is given : " + type);
        }
    }
}
