package ws1.anchor;

import android.content.Context;
import anchor.AnchorAppInfo;
import eventlog.EventLogger;

/**
 * Receives anchor callback events.
 */
public interface AnchorListener {

    /**
     * This has no default body, so every implementation must handle the start event and its app
     * info.
     */
    void onAnchorStart(Context context, AnchorAppInfo appInfo);

    /**
     * Default handler only logs the event.
     */
    default void onCheckOut(Context context) {
        EventLogger.log("WS1AnchorEvent", "onAnchorAppCheckOut");
    }

    /**
     * Default handler only logs the event.
     */
    default void onCheckIn(Context context) {
        EventLogger.log("WS1AnchorEvent", "onAnchorAppCheckIn");
    }
}
