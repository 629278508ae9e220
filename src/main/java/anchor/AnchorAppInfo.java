package anchor;

/**
 * Who asked the app for an action: not known, or the management (anchor) app.
 */
public enum AnchorAppInfo {
    UNKNOWN(0),
    ANCHOR_APP(1);

    private final int code;

    AnchorAppInfo(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
