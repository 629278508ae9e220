/*
 * Each getCtfSession call sets the product name through SdkSettings' static setter, then returns
 * SdkSettings.getInstance().
 */
package com.rsa.securidlib.android.session;

import com.rsa.securidlib.ctf.SdkSettings;

public final class SessionHolder {
    public static SdkSettings getCtfSession() {
        SdkSettings.setProductName("securidapp");
        return SdkSettings.getInstance();
    }
}
