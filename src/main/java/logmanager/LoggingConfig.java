/*
 * Holds which LoggingProfileProvider LoggingManager should use; DEFAULT carries the management-app
 * provider, which LoggingManager starts with.
 */
package logmanager;

import logging.LoggingProfileProvider;

/**
 * Which logging-profile source the SDK uses.
 */
public final class LoggingConfig {

    public static final LoggingConfig DEFAULT = new LoggingConfig(new AnchorProfileFactory());

    final LoggingProfileProvider profileFactory;

    public LoggingConfig(LoggingProfileProvider profileFactory) {
        this.profileFactory = profileFactory;
    }
}
