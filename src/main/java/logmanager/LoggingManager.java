/*
 * Process-wide holder of the active logging profile provider: it starts with
 * LoggingConfig.DEFAULT's provider, and configure replaces it, with volatile making each swap
 * visible to all threads.
 */
package logmanager;

import logging.LoggingProfileProvider;

public final class LoggingManager {

    public static final LoggingManager INSTANCE = new LoggingManager();

    private volatile LoggingProfileProvider profileFactory = LoggingConfig.DEFAULT.profileFactory;

    private LoggingManager() {
    }

    public void configure(LoggingConfig config) {
        profileFactory = config.profileFactory;
    }

    public LoggingProfileProvider getProfileFactory() {
        return profileFactory;
    }
}
