/*
 * Supplies logging settings and per-request upload handlers from the management app through
 * SDKManager. The current profile is cached in a volatile field. getLoggingProfile refreshes that
 * cache when it is given a manager and keeps the cached profile on SDKException, while getLevel
 * reads the cache without asking. getProfileRequest builds a one-shot handler: accept uploads each
 * path on its own, complete hands the uploaded paths to the coroutine continuation, and onError
 * resumes it with a failure. Whichever of those two runs first is the only one that takes effect.
 */
package logmanager;

import android.content.Context;

import com.lanrilor.sdk.SDKException;
import com.lanrilor.sdk.SDKManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eventlog.EventLogger;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import logapi.ProfileRequest;
import logging.LogRequest;
import logging.LoggingProfileProvider;
import logging.profile.LoggingProfile;

/**
 * Logging settings from the management app, and log requests whose files go to it.
 */
final class AnchorProfileFactory implements LoggingProfileProvider {

    /**
     * Starts as a default profile (disabled, INFO), so getLevel has an answer before any settings
     * are fetched. It is volatile, so a refresh on one thread is seen by readers on other threads.
     */
    private volatile LoggingProfile profile = new LoggingProfile();

    @Override
    public int getLevel() {
        return profile.getLevel();
    }

    /**
     * Asks the management app when a manager is given; otherwise, or when that fails, the last
     * settings it gave.
     */
    @Override
    public LoggingProfile getLoggingProfile(Context context, SDKManager manager) {
        if (manager != null) {
            try {
                profile = manager.getSettings();
            } catch (SDKException e) {
                EventLogger.error("LoggingProfile", "No logging settings from the anchor app", e);
            }
        }
        return profile;
    }

    /**
     * Each accepted file is uploaded to the management app; completion hands the uploaded paths
     * to the callback.
     */
    @Override
    public <C extends Continuation<? super List<String>>> ProfileRequest getProfileRequest(final Context context, final C callback) {
        return new ProfileRequest() {
            // Holds only the paths whose upload returned true. The list is synchronized because
            // accept may be called from several threads at once.
            private final List<String> uploaded = Collections.synchronizedList(new ArrayList<>());
            // Guarded by the handler's monitor: once complete or onError has resumed the callback,
            // later calls to either do nothing, so the continuation is resumed at most once.
            private boolean done;

            @Override
            public boolean accept(String path, LogRequest request) {
                try {
                    // SDKManager is initialized again for each file. A false result and an
                    // SDKException both count as not accepted.
                    boolean sent = SDKManager.initialize(context).uploadApplicationLogs(Collections.singletonList(path));
                    if (sent) {
                        uploaded.add(path);
                    }
                    return sent;
                } catch (SDKException e) {
                    EventLogger.error("LoggingProfile", "Log upload failed", e);
                    return false;
                }
            }

            @Override
            public synchronized void complete() {
                // With a null callback, done stays false and nothing is resumed.
                if (!done && callback != null) {
                    done = true;
                    // Passes a copy, so a path accepted after completion doesn't change the list
                    // the caller received.
                    callback.resumeWith(new ArrayList<>(uploaded));
                }
            }

            @Override
            public synchronized void onError(Throwable throwable) {
                if (!done && callback != null) {
                    done = true;
                    // createFailure wraps the throwable, so the awaiting coroutine sees it thrown
                    // when it resumes.
                    callback.resumeWith(ResultKt.createFailure(throwable));
                }
            }
        };
    }
}
