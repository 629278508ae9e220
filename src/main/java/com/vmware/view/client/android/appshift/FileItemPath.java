/*
 * Carries a file's absolute path and display name between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor used by CREATOR must handle the two strings in
 * the same order, absolutePath then displayName. Reordering either side swaps the values on
 * arrival.
 */
package com.vmware.view.client.android.appshift;

import android.os.Parcel;
import android.os.Parcelable;

public class FileItemPath implements Parcelable {

    public String absolutePath;
    public String displayName;

    public FileItemPath() {

    }

    private FileItemPath(Parcel in) {
        absolutePath = in.readString();
        displayName = in.readString();
    }

    public static final Creator<FileItemPath> CREATOR = new Creator<FileItemPath>() {
        public FileItemPath createFromParcel(Parcel in) {
            return new FileItemPath(in);
        }

        public FileItemPath[] newArray(int size) {
            return new FileItemPath[size];
        }
    };

    /**
     * Reports no special content, since both fields are plain strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(absolutePath);
        dest.writeString(displayName);
    }

    @Override
    public String toString() {
        return AppShiftHelper.concatObjects(
                getClass().getName(), "[",
                "absolutePath=", absolutePath, ", ",
                "displayName=", displayName, "]"
        );
    }

}
