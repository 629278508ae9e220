package com.vmware.view.client.android.cdk;

/**
 * The time of the user's last input, in seconds, which the idle-session timeout counts from.
 */
public class Util {

    /**
     * Told of each input while it is set.
     */
    public interface OnInputEventListener {
        void onInputEvent();
    }

    private static long lastUserActivityTimestamp = System.currentTimeMillis() / 1000L;

    private static OnInputEventListener inputEventListener;

    public static void setInputEventListener(OnInputEventListener listener) {
        inputEventListener = listener;
    }

    /**
     * Records an input now.
     */
    public static void updateLastUserActivityTimestampInSeconds() {
        lastUserActivityTimestamp = System.currentTimeMillis() / 1000L;
        OnInputEventListener listener = inputEventListener;
        if (listener != null) {
            listener.onInputEvent();
        }
    }

    /**
     * Records an input that another process saw, at the given time in seconds.
     */
    public static void setLastUserActivityTimestamp(long timestamp) {
        lastUserActivityTimestamp = timestamp;
    }

    public static long getLastUserActivityTimestamp() {
        return lastUserActivityTimestamp;
    }

    public static long getIdleTimeInSeconds() {
        return System.currentTimeMillis() / 1000L - lastUserActivityTimestamp;
    }
}
