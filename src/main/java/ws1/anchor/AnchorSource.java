package ws1.anchor;

/**
 * Provides the listener that receives anchor events.
 */
public interface AnchorSource {
    /**
     * The returned listener's check-out and check-in defaults only log, so implementations
     * override them to act on those events.
     */
    AnchorListener getListener();
}
