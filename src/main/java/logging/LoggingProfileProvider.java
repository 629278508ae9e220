package logging;

import android.content.Context;

import com.lanrilor.sdk.SDKManager;

import java.util.List;

import profile.LoggingProfile;
import request.ProfileRequest;

public interface LoggingProfileProvider {

    int getLevel();

    LoggingProfile getLoggingProfile(Context context, SDKManager manager);

    ProfileRequest getProfileRequest(Context context, k2.d_2<? super List<String>> callback);

    public static final class Defaults {

        // Bridge for default arguments: bit 2 of the mask selects the default (null) manager.
        public static LoggingProfile getLoggingProfile(LoggingProfileProvider loggingProfileProvider, Context context, SDKManager sdkManager, int defaultsMask, Object superCall) {
            // A non-null superCall is rejected before the mask is read.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getLoggingProfile");
            }
            // Other mask bits are ignored, and the context is always passed through as given.
            if ((defaultsMask & 2) != 0) {
                sdkManager = null;
            }
            return loggingProfileProvider.getLoggingProfile(context, sdkManager);
        }

    }

}
