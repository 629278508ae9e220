package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SettingsStore provide storage facility for settings that use shared preferences data store
 */
public final class SettingsStore {

    private Context context = null;
    private static SettingsStore instance = null;

    private SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Creates one shared instance on first use. The context passed on that first call is kept, and
     * the contexts passed on later calls are ignored.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * Returns the shared preference for data keys store
     *
     * @return the shared preference containing data keys
     */
    public SharedPreferences getPreferences() {
        // All settings share one preferences file named DataKeySetting, private to the app.
        return this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
    }

    /**
     * Gets the cached device ID value of the given device ID type.
     *
     * @param type Device ID type, must be a valid type
     * @return the cached value, or an empty string if the type is unknown or nothing is cached
     */
    public String getCachedId(int type) {
        // Type 0, an unrecognized type and a key never written all give an empty string.
        String result = "";
        SharedPreferences prefs = getPreferences();

        if (0 == type)
            return result;

        String prefKey = "";

        if (type == DeviceIdType.IMEI)
            prefKey = "AppSetting_CachedIMEI";
        else if (type == DeviceIdType.MAC_ADDRESS)
            prefKey = "AppSetting_CachedMAC";
        else if (type == DeviceIdType.ALT_IMEI)
            prefKey = "AppSetting_CachedAltIMEI";
        else if (type == DeviceIdType.HW_SERIAL)
            prefKey = "AppSetting_CachedHWSN";
        else
            return result;

        result = prefs.getString(prefKey, "");

        return result;
    }

    /**
     * Sets the cached device ID value of the given device ID type.
     *
     * @param type Device ID type
     * @param value Cached device ID value
     */
    public void setCachedId(int type, String value) {
        // Null is stored as an empty string, so a later read cannot tell it apart from having no
        // cached value.
        if (null == value)
            value = "";

        if (0 == type)
            return;

        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor e = prefs.edit();
        String prefKey = "";

        if (type == DeviceIdType.IMEI) {
            prefKey = "AppSetting_CachedIMEI";
            e.putString(prefKey, value);
        } else if (type == DeviceIdType.MAC_ADDRESS) {
            prefKey = "AppSetting_CachedMAC";
            e.putString(prefKey, value);
        } else if (type == DeviceIdType.ALT_IMEI) {
            prefKey = "AppSetting_CachedAltIMEI";
            e.putString(prefKey, value);
        } else if (type == DeviceIdType.HW_SERIAL) {
            prefKey = "AppSetting_CachedHWSN";
            e.putString(prefKey, value);
        }

        // Commits synchronously. For an unrecognized nonzero type the editor holds no change, so
        // nothing is written.
        e.commit();
    }

    /**
     * Sets the blob flag for the given device ID type.
     *
     * @param type Device ID type
     * @param set Blob flag
     */
    public void setBlobFlag(int type, boolean set) {
        if (0 == type)
            return;

        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor e = prefs.edit();
        String prefKey = "";

        // Each type has its own boolean key, separate from its cached ID key. An unrecognized
        // nonzero type commits no change.
        if (type == DeviceIdType.IMEI) {
            prefKey = "AppSetting_IMEI_Blob";
            e.putBoolean(prefKey, set);
        } else if (type == DeviceIdType.MAC_ADDRESS) {
            prefKey = "AppSetting_MAC_Blob";
            e.putBoolean(prefKey, set);
        } else if (type == DeviceIdType.ALT_IMEI) {
            prefKey = "AppSetting_AltIMEI_Blob";
            e.putBoolean(prefKey, set);
        } else if (type == DeviceIdType.HW_SERIAL) {
            prefKey = "AppSetting_HWSN_Blob";
            e.putBoolean(prefKey, set);
        }

        e.commit();
    }
    
    // For biometrics.
    public void setBiometricKeyAlg(final String alg)
    {
    	SharedPreferences prefs = getPreferences();
    	SharedPreferences.Editor e = prefs.edit();
    	
    	// Unlike setCachedId, a null alg is passed straight through, and the editor treats a null
    	// string value as removing the key.
    	e.putString("AppSetting_BIOMETRICKEY_ALG", alg);
    	
    	e.commit();
    }
}
