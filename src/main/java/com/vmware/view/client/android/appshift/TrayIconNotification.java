/*
 * Carries one tray icon update: its hash, operation code, length, tooltip, key and raw bytes, plus
 * an Android Bitmap field for the icon. toString skips data and iconBitMap and prints only the
 * scalar and text fields.
 */
package com.vmware.view.client.android.appshift;

import android.graphics.Bitmap;

public class TrayIconNotification {

    public String hash;
    public int op;
    public int iconLength;
    public String tooltip;
    public String blackListKey;
    public byte[] data;
    /*
     *   the bit map of the icon
     */
    public Bitmap iconBitMap;

    public TrayIconNotification() {
    }

    public String toString() {
        return AppShiftHelper.concatObjects(getClass().getName(), "[",
                "hash=", hash, ", ",
                "op=", op, ", ",
                "iconLength=", iconLength, ", ",
                "tooltip=", tooltip, ", ",
                "blackListKey=", blackListKey, "]"
        );
    }

}
