/*
 * Holds one USB device's enumeration fields and carries them across an Android Parcel.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.vmware.view.client.android.usb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * USB device enumeration data that can be written to and read from a Parcel
 */
public class ViewUsbEnumData implements Parcelable {
    public int magic;
    public String name;
    public String desktop;
    public String serialNum;
    public long deviceID;
    public int present;
    public int shared;
    public int family;
    public int quirks;
    public int reconnecting;

    /**
     * The framework uses CREATOR to rebuild single objects and arrays; createFromParcel hands the
     * work to the Parcel constructor.
     */
    public static final Parcelable.Creator<ViewUsbEnumData> CREATOR = new Creator<ViewUsbEnumData>() {
        public ViewUsbEnumData createFromParcel(Parcel source) {
            return new ViewUsbEnumData(source);
        };
        public ViewUsbEnumData[] newArray(int size) {
            return new ViewUsbEnumData[size];
        }
    };

    public ViewUsbEnumData() {
    }

    /**
     * Reads must match writeToParcel in order and type; reordering either side shifts every later
     * value, since deviceID takes a long slot.
     */
    protected ViewUsbEnumData(Parcel source) {
        magic = source.readInt();
        name = source.readString();
        desktop = source.readString();
        serialNum = source.readString();
        deviceID = source.readLong();
        present = source.readInt();
        shared = source.readInt();
        family = source.readInt();
        quirks = source.readInt();
        reconnecting = source.readInt();
    }

    @Override
    public int describeContents() {
        // Returning 0 declares no file descriptors among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(magic);
        dest.writeString(name);
        dest.writeString(desktop);
        dest.writeString(serialNum);
        dest.writeLong(deviceID);
        dest.writeInt(present);
        dest.writeInt(shared);
        dest.writeInt(family);
        dest.writeInt(quirks);
        dest.writeInt(reconnecting);
    }
}
