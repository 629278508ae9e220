/*
 * Holds one icon's hash, size and binary data; toString prints hash and size but leaves out data.
 */
package com.vmware.view.client.android.appshift;

/*
 * Icon info
 */
public class IconInfo {
    public String hash;
    public int size;
    /*
     * icon binary data
     */
    public byte[] data;

    public IconInfo() {

    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "hash=", hash, ", ",
                "size=", size, "]"
        );
    }
    
}
