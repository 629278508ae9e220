package com.vmware.view.client.android.usb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the USB channel of a session connects: the agent's address and port, the channel ticket,
 * and the agent certificate's thumbprint and its algorithm. Handed to ViewUsbService in a Bundle.
 */
public class ViewUsbConnectionInfo implements Parcelable {
    public String host;
    public int port;
    public String ticket;
    public String thumbprint;
    public String options;

    public static final Parcelable.Creator<ViewUsbConnectionInfo> CREATOR =
            new Creator<ViewUsbConnectionInfo>() {
        public ViewUsbConnectionInfo createFromParcel(Parcel source) {
            return new ViewUsbConnectionInfo(source.readString(), source.readInt(),
                    source.readString(), source.readString(), source.readString());
        }

        public ViewUsbConnectionInfo[] newArray(int size) {
            return new ViewUsbConnectionInfo[size];
        }
    };

    public ViewUsbConnectionInfo(String host, int port, String ticket, String thumbprint,
            String options) {
        this.host = host;
        this.port = port;
        this.ticket = ticket;
        this.thumbprint = thumbprint;
        this.options = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(ticket);
        dest.writeString(thumbprint);
        dest.writeString(options);
    }
}
