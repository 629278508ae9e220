/*
 * Represents one window attribute as a code with a numeric and a string value. The constants are
 * the codes that WindowInfo uses as map keys and WindowAttributes matches against. The copy
 * constructor copies all three fields, so the copy can be changed without touching the source.
 */
package com.vmware.view.client.android.appshift;

public class WindowAttribute {

    public static final int UNITY_WINDOW_ATTR_MINIMIZABLE  = 1;
    public static final int UNITY_WINDOW_ATTR_MAXIMIZABLE  = 2;
    public static final int UNITY_WINDOW_ATTR_MAXIMIZED    = 3;
    public static final int iUNITY_WINDOW_ATTR_CLOSABLE    = 5;
    public static final int UNITY_WINDOW_ATTR_ATTN_WANTED  = 21;
    public static final int UNITY_WINDOW_ATTR_MINIMIZED    = 27;
    public static final int UNITY_WINDOW_ATTR_FOCUSED      = 28;

    /*
     *  unity window attribute
     */
    public int attr;
    public int lValue;
    public String strValue;

    public WindowAttribute() {

    }

    /**
     * Sets only the code; lValue starts at 0 and strValue at null.
     */
    public WindowAttribute(int attr) {
        this.attr = attr;
    }

    public WindowAttribute(WindowAttribute other) {
        this.attr = other.attr;
        this.lValue = other.lValue;
        this.strValue = other.strValue;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects("[",
                "attr=", attr, ", ",
                "lValue=", lValue, ", ",
                "strValue=", strValue, "]"
        );

 }
}
