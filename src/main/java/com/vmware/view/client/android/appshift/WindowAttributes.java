/*
 * A batch of attribute entries for one window in a group, identified by wid and groupId for
 * equality and hashing. The array constructor takes count from the array's length. The other
 * methods rely on count not exceeding the array length, and hasMinimizedAttrChange scans the first
 * count slots.
 */
package com.vmware.view.client.android.appshift;

/*
 * window attributes
 */
public class WindowAttributes {

    public int wid;
    /*
     * group id
     */
    public int groupId;
    public int type;
    public int count;
    public Object[] attributeDatas;

    public WindowAttributes() {

    }

    /**
     * attributesDatas must be non-null, since its length sets count; the array itself is kept, not
     * copied.
     */
    public WindowAttributes(int wid, int groupId, Object[] attributesDatas) {
        this.wid = wid;
        this.groupId = groupId;
        this.count = attributesDatas.length;
        this.attributeDatas = attributesDatas;
    }

    public WindowAttributes(WindowAttributes other) {
        this.wid = other.wid;
        this.groupId = other.groupId;
        this.type = other.type;
        this.count = other.count;
        // A fresh array holds the same element references, so replacing slots in the copy leaves
        // the source alone while the attribute objects stay shared. With count 0 the source array
        // is never read.
        this.attributeDatas = new Object[this.count];
        if (this.count > 0) {
            System.arraycopy(other.attributeDatas, 0, this.attributeDatas, 0, this.count);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof WindowAttributes)) {
            return false;
        }

        WindowAttributes otherAttributes = (WindowAttributes) other;

        return this.wid == otherAttributes.wid && this.groupId == otherAttributes.groupId;
    }

    public boolean hasMinimizedAttrChange() {
        // Entries that are not WindowAttribute are skipped. The first one carrying
        // UNITY_WINDOW_ATTR_MINIMIZED returns true, whatever its value.
        for(int i = 0 ; i < this.count; i++) {
            Object attributeData = this.attributeDatas[i];
            if(attributeData instanceof WindowAttribute) {
                WindowAttribute wa = (WindowAttribute)attributeData;
                if(wa != null && wa.attr == WindowAttribute.UNITY_WINDOW_ATTR_MINIMIZED) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.wid * 31 + this.groupId;
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects("[",
                "wid=", wid, ", ",
                "groupId=", groupId, ", ",
                "type=", type, ", ",
                "count=", count, "]"
        );
    }

}
