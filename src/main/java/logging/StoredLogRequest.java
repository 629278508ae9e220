package logging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The management app's log request as last marked requested, kept across restarts; its state is
 * the request type (2: a timed capture).
 */
public class StoredLogRequest extends LogRequest {

    private final SharedPreferences prefs;
    private boolean enabled;
    private boolean scheduled;
    private int state;
    private long requestId;
    private long startTime;
    private int logPeriod;
    private int logLevel;

    public StoredLogRequest(Context context) {
        prefs = context.getSharedPreferences("sdk_log_request", Context.MODE_PRIVATE);
        enabled = prefs.getBoolean("enabled", false);
        scheduled = prefs.getBoolean("scheduled", false);
        state = prefs.getInt("state", 0);
        requestId = prefs.getLong("requestId", 0);
        startTime = prefs.getLong("startTime", 0);
        logPeriod = prefs.getInt("logPeriod", 0);
        logLevel = prefs.getInt("logLevel", 0);
    }

    /**
     * Keeps this request so a restart resumes it: a timed capture as scheduled, a dump as still to do.
     */
    public void markRequested() {
        enabled = true;
        scheduled = state == 2;
        prefs.edit().putBoolean("enabled", enabled).putBoolean("scheduled", scheduled).putInt("state", state)
                .putLong("requestId", requestId).putLong("startTime", startTime)
                .putInt("logPeriod", logPeriod).putInt("logLevel", logLevel).apply();
    }

    @Override
    public int getType() {
        return state;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getScheduled() {
        return scheduled;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getLogPeriod() {
        return logPeriod;
    }

    public void setLogPeriod(int logPeriod) {
        this.logPeriod = logPeriod;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * One request is one id: the state read back when it finishes closes the request it started.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof StoredLogRequest && ((StoredLogRequest) o).requestId == requestId && ((StoredLogRequest) o).state == state;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(requestId) * 31 + state;
    }
}
