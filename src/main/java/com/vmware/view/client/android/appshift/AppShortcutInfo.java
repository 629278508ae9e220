/*
 * Describes one shortcut or folder as a layer item whose depth and path come from its start-menu
 * path. Sorting puts entries before folders and then orders by name. Equality and hashing rest on
 * oid alone, so two objects with the same oid but different names are equal yet may sort apart.
 */
package com.vmware.view.client.android.appshift;

import android.text.TextUtils;

public class AppShortcutInfo extends LayerItem implements Comparable<AppShortcutInfo> {

    public int oid;
    public String name;
    public String startMenuPath;
    public boolean isFolder;
    public boolean isControlPanelLnk;
    public int iconCount;
    public Object[] iconMetaDatas;
    public String preferedIconHash;
    public boolean isFetchingIcon = false;
    public boolean isLoading;


    /**
     * Non-folders sort ahead of folders. Within the same kind an empty or null name sorts first,
     * then names compare case-insensitively, so "apps" precedes "Browser".
     */
    @Override
    public int compareTo(AppShortcutInfo other) {
        if (isFolder && !other.isFolder) {
            return 1;
        }

        if (!isFolder && other.isFolder) {
            return -1;
        }

        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name)) {
            return 0;
        }

        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(other.name)) {
            return -1;
        }

        if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(other.name)) {
            return 1;
        }

        return name.compareToIgnoreCase(other.name);
    }

    /**
     * Counts the segments between "/" separators: "Programs/Tools" gives 2, and an empty or null
     * path gives 0.
     */
    @Override
    public int getLayerNumber() {
        if (TextUtils.isEmpty(startMenuPath)) {
            return 0;
        }

        return startMenuPath.split("/").length;
    }

    @Override
    public String getLayerPath() {
        return startMenuPath;
    }

    /**
     * Only oid decides equality; name, path and flags are ignored, matching hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AppShortcutInfo)) {
            return false;
        }

        AppShortcutInfo otherShortcutInfo = (AppShortcutInfo) other;

        if (this.oid != otherShortcutInfo.oid) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 341 + this.oid;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "oid=", oid, ", ",
                "name=", name, ", ",
                "startMenuPath=", startMenuPath, ", ",
                "isFolder=", isFolder, ", ",
                "isControlPanelLnk=", isControlPanelLnk, ", ",
                "iconCount=", iconCount, ", ",
                "preferedIconHash=", preferedIconHash, ", ",
                "isFetchingIcon=", isFetchingIcon, ", ",
                "isLoading=", isLoading, "]"
        );
    }

}
