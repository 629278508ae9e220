/*
 * Represents one remote window, identified by oid within a group, with its title, icons and a map
 * of attributes keyed by the WindowAttribute codes. The state checks read that map with two
 * defaults: a missing minimized or maximized entry means false, and a missing minimizable or
 * maximizable entry means true. In each case only an lValue of exactly 1 counts as set.
 */
package com.vmware.view.client.android.appshift;

import java.util.HashMap;
import java.util.Map;

public class WindowInfo {

    public static final int WICHANGE_TITLE = 0x1;
    public static final int WICHANGE_ICON = 0x2;

    public int oid;
    /*
     * group id
     */
    public int groupId;
    public String title;
    public int iconCount;
    public int changeFlag;
    public Object[] icons;
    public String preferedIconHash;
    /*
     * attributes
     */
    public Map<Integer, WindowAttribute> attributes = new HashMap<Integer, WindowAttribute>();

    public WindowInfo() {
    }

    /**
     * Only oid and groupId decide equality, so the same oid in two groups gives two different
     * windows; hashCode mixes the same two fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof WindowInfo)) {
            return false;
        }

        WindowInfo otherWindowInfo = (WindowInfo) other;

        return this.oid == otherWindowInfo.oid &&
               this.groupId == otherWindowInfo.groupId;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = hash*31 + this.oid;
        hash = hash*31 + this.groupId;

        return hash;
    }

    /**
     * An lValue of 0 or 2 both read as not minimized; only exactly 1 counts.
     */
    public boolean isMinimized() {
        WindowAttribute attribute = attributes.get(WindowAttribute.UNITY_WINDOW_ATTR_MINIMIZED);
        if(attribute != null && attribute.lValue == 1) {
            return true;
        }

        return false;
    }

    public boolean isMaximized() {
        WindowAttribute attribute = attributes.get(WindowAttribute.UNITY_WINDOW_ATTR_MAXIMIZED);
        if(attribute != null && attribute.lValue == 1) {
            return true;
        }

        return false;
    }

    /**
     * A window with no such entry is treated as minimizable, while an entry with an lValue other
     * than 1 turns it off.
     */
    public boolean isMinimizable() {
        WindowAttribute attribute = attributes.get(WindowAttribute.UNITY_WINDOW_ATTR_MINIMIZABLE);
        if(attribute == null || attribute.lValue == 1) {
            return true;
        }

        return false;
    }

    public boolean isMaximizable() {
        WindowAttribute attribute = attributes.get(WindowAttribute.UNITY_WINDOW_ATTR_MAXIMIZABLE);
        if(attribute == null || attribute.lValue == 1) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "oid=", oid, ", ",
                "groupId=", groupId, ", ",
                "title=", title, ", ",
                "iconCount=", iconCount, ", ",
                "changeFlag=", changeFlag, ", ",
                "preferedIconHash=", preferedIconHash, "]"
        );
    }
}
