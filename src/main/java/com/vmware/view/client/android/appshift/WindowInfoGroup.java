/*
 * Groups windows under one oid, with a name, a path, a raw infos array, a typed infoList, an
 * expand flag and a last-use timestamp. Sorting is by timestamp, newest first, and updateTimestamp
 * refreshes that timestamp. Equality and hashing use oid alone.
 */
package com.vmware.view.client.android.appshift;

import java.util.ArrayList;
import java.util.List;

public class WindowInfoGroup implements Comparable<WindowInfoGroup> {

    public int oid;
    public String path;
    public String name;
    public int count;
    public Object[] infos;
    public List<WindowInfo> infoList = new ArrayList<WindowInfo>();

    public boolean isExpand = false;
    public String preferedIconHash;
    public long timestamp;

    public WindowInfoGroup() {
    }

    /**
     * Equal timestamps return 0 even for different oids, so their relative order depends on the
     * sort that is used.
     */
    @Override
    public int compareTo(WindowInfoGroup other) {
        if (this.timestamp > other.timestamp) {
            return -1;
        } else if (this.timestamp < other.timestamp) {
            return 1;
        }

        return 0;
    }

    public WindowInfoGroup(int oid) {
        this.oid = oid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof WindowInfoGroup)) {
            return false;
        }

        WindowInfoGroup otherGroupInfo = (WindowInfoGroup) other;

        return this.oid == otherGroupInfo.oid;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = hash*31 + this.oid;

        return hash;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "oid=", oid, ", ",
                "path=", path, ", ",
                "count=", count, ", ",
                "isExpand=", isExpand, ", ",
                "preferedIconHash=", preferedIconHash, ", ",
                "timestamp=",timestamp, ", ",
                "name=",name,"]"
        );
    }

    /**
     * Sets the current wall-clock time, which places the group ahead of every group stamped
     * earlier.
     */
    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }
}
