package logging;

import android.content.Context;

import com.lanrilor.sdk.SDKManager;

import java.util.List;

import kotlin.coroutines.Continuation;
import logapi.ProfileRequest;
import logging.profile.LoggingProfile;
import logmanager.LoggingManager;

public interface LoggingProfileProvider {

    static LoggingProfileProvider getInstance() {
        return LoggingManager.INSTANCE.getProfileFactory();
    }

    int getLevel();

    LoggingProfile getLoggingProfile(Context context, SDKManager manager);

    default LoggingProfile getLoggingProfile(Context context) {
        return Defaults.getLoggingProfile(this, context, null, 2, null);
    }

    /**
     * The callback is a type variable so that Kotlin callers see a plain function, not a suspend one.
     */
    <C extends Continuation<? super List<String>>> ProfileRequest getProfileRequest(Context context, C callback);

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
