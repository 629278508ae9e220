/*
 * Asks for runtime permissions for camera, location, microphone and notifications on behalf of an
 * activity or the session service, and reports whether a permission is still missing. Each request
 * method builds its permission list and passes it, with a fixed request code and a denial warning
 * string, to requestPermission. That method checks only the first permission and, if it is
 * missing, either opens the system dialog or shows the warning. A shared flag records that a
 * dialog was launched; it is set here and changed otherwise only through setPermissionRequested.
 */
package app.audio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.SessionService;
import com.vmware.view.client.android.unity.UnityManagerImpl;
import com.vmware.view.client.android.util.Utility;

public class PermissionHelper {
    /**
     * Becomes true once a system permission dialog has been launched; nothing in this class sets
     * it back to false.
     */
    private boolean permissionRequested;

    private static PermissionHelper instance;

    private PermissionHelper() {
    }

    /**
     * Creates the single instance on first call; later calls return the same object.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }

        return instance;
    }

    // Returns true when the permission is missing and a request was attempted.
    private boolean requestPermission(Context context, String[] permissions,
                                      int requestCode, int permissionDeniedWarningStringId) {
        // Only the first entry is checked, so for location a granted coarse permission counts as
        // granted even when fine location is not.
        if (hasPermission(context, permissions[0])) {
            return false;
        }

        if (context instanceof Activity) {
            requestPermissionFromActivity((Activity)context, permissions, requestCode, permissionDeniedWarningStringId);
        } else if (context instanceof SessionService) {
            requestPermissionFromActivity(
                UnityManagerImpl.getInstance().getFocusedWindow().activity,
                permissions,
                requestCode,
                permissionDeniedWarningStringId
            );
        } else {
            Logger.error("PermissionHelper", "The context is neither an activity nor a service.");
        }

        // True comes back even when nothing could be shown, e.g. for another context type or a
        // null activity; startRecording simply returns on true.
        return true;
    }

    private void requestPermissionFromActivity(Activity activity, String[] permissions, int requestCode, int permissionDeniedWarningStringId) {
        if (activity == null || !Utility.isSupportedOs()) {
            return;
        }

        // When a rationale should be shown, the denial warning appears as a long toast and no
        // dialog opens, so the flag is left unchanged.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            Toast.makeText(activity, permissionDeniedWarningStringId, Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            setPermissionRequested(true);
        }
    }

    public boolean requestCameraPermission(Context context) {
        String[] permissions = new String[] {
            Manifest.permission.CAMERA
        };

        // Request codes 1 to 4 tell camera, microphone, location and notification apart in the
        // activity's permission result callback.
        return requestPermission(context, permissions, 1, R.string.camera_access_denied_alert);
    }

    public boolean requestLocationPermission(Context context) {
        String[] permissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        };

        return requestPermission(context, permissions, 3, R.string.location_access_denied_alert);
    }

    public boolean requestMicrophonePermission(Context context) {
        String[] permissions = new String[] {
            Manifest.permission.RECORD_AUDIO
        };

        return requestPermission(context, permissions, 2, R.string.microphone_access_denied_alert);
    }

    public boolean requestNotificationPermission(Context context) {
        // Before API 33 no runtime grant exists for notifications, so false reports nothing
        // missing.
        if (!Utility.isApi33OrLater()) {
            return false;
        }

        String[] permissions = new String[] {
            Manifest.permission.POST_NOTIFICATIONS
        };

        return requestPermission(context, permissions, 4, R.string.notification_access_denied_alert);
    }

    public boolean hasPermission(Context context, String permission) {
        // On an OS that Utility.isSupportedOs rejects, every permission is reported as granted,
        // which also keeps requestPermission from prompting.
        if (!Utility.isSupportedOs()) {
            return true;
        }

        return (ContextCompat.checkSelfPermission(context, permission)) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionRequested() {
        return permissionRequested;
    }

    public void setPermissionRequested(boolean requested) {
        permissionRequested = requested;
    }
}
