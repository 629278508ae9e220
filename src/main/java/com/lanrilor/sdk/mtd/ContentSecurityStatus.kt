/*
 * An enum of status values that crosses Parcel boundaries by writing its constant name. Reading
 * maps the name back with valueOf, so a constant's name must match on both sides.
 */
package com.lanrilor.sdk.mtd

import android.os.Parcel
import android.os.Parcelable

enum class ContentSecurityStatus : Parcelable {
    OK,
    NOT_ENTITLED,
    NOT_CONFIGURED_FOR_SECURE_DNS,
    SETUP_NOT_COMPLETE,
    UNEXPECTED_ERROR;


    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name);
    }

    companion object CREATOR : Parcelable.Creator<ContentSecurityStatus> {
        override fun createFromParcel(parcel: Parcel): ContentSecurityStatus {
            // A null string throws here, and so does a name with no matching constant.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ContentSecurityStatus?> {
            return arrayOfNulls(size)
        }
    }

}
