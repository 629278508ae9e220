/*
 * Checks the device-admin and screen-lock state through DevicePolicyManager for the PolicyAdmin
 * receiver. On Chrome OS the constructor leaves both fields null, and every check reports
 * compliance without asking the manager.
 */
package com.vmware.view.client.android;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.vmware.view.client.android.util.Utility;

public class PasswordPolicy {
    private ComponentName adminComponent;
    private DevicePolicyManager devicePolicyManager;

    public PasswordPolicy(Context context) {
        if (Utility.isChromeOs()) {
            // Both fields stay null here, so requireComplexPassword must not be called on Chrome
            // OS.
            return;
        }
        devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, PolicyAdmin.class);
    }

    public void requireComplexPassword() {
        devicePolicyManager.setPasswordQuality(adminComponent,
                DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }

    public boolean isPasswordCompliant() {
        // From API 29 any password complexity above NONE passes; before that, the active password
        // is checked against the quality that was set.
        return Utility.isChromeOs() ||
                (Utility.isApi29OrLater() &&
                    devicePolicyManager.getPasswordComplexity() != DevicePolicyManager.PASSWORD_COMPLEXITY_NONE)
                || (!Utility.isApi29OrLater() &&
                        devicePolicyManager.isActivePasswordSufficient());
    }

    public boolean isAdminActive() {
        return Utility.isChromeOs() || devicePolicyManager.isAdminActive(adminComponent);
    }

    public boolean isPolicyCompliant() {
        // Needs the admin to be active as well as a compliant password.
        return isAdminActive() && isPasswordCompliant();
    }

    public static class PolicyAdmin extends DeviceAdminReceiver {}
}
