/*
 * Holds whether logging is on and which Android log priority applies; a profile made with no
 * arguments is disabled at INFO.
 */
package logging.profile;

import android.util.Log;

/**
 * The management app's logging settings (JSON {"enabled": ..., "level": ...}).
 */
public class LoggingProfile {

    private boolean enabled;
    private int level = Log.INFO;

    public LoggingProfile() {
    }

    public LoggingProfile(boolean enabled, int level) {
        this.enabled = enabled;
        this.level = level;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel() {
        return level;
    }
}
