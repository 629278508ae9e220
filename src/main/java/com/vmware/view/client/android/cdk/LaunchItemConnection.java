/*
 * Holds a launch item's description and, after launch, its agent connection and redirection data
 * as public fields, and carries them as a Parcel. writeToParcel and readFromParcel handle the
 * fields in one fixed order. Booleans go as the ints 1 or 0, and the AuthInfo goes through Java
 * serialization. The copy constructor reuses that pair to make a deep copy. type holds a
 * LaunchItemConnType ordinal, while source and appMultiSessionMode hold their enums' value()
 * numbers.
 */
package com.vmware.view.client.android.cdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A desktop or application the server offers, and once launched, how to reach it (agent address,
 * port, token, protocol). The native library fills these fields by name; the screens pass it on
 * as the Parcelable extra "EXTRA_LAUNCH_ITEM_CONNECTION".
 */
public class LaunchItemConnection implements Parcelable {

    /**
     * Kind of launch item, stored in {@link #type} as its ordinal.
     */
    public enum LaunchItemConnType {
        /**
         * Declaration order matters here, because type stores ordinal() and isDesktop, isApp and
         * isAppSession compare against it. Reordering or inserting constants changes what stored
         * numbers mean.
         */
        LaunchItemConnDesktop,
        LaunchItemConnApp,
        LaunchItemConnAppSession
    }

    /**
     * Where the item comes from, stored in {@link #source} as {@link #value()}.
     */
    public enum LaunchItemSource {
        /**
         * These carry explicit numbers, so a stored source does not depend on the order the
         * constants are declared in.
         */
        LaunchItemSourceBroker(0),
        LaunchItemSourceW365(1);

        private final int value;

        LaunchItemSource(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Whether an application may run in several sessions, stored in {@link #appMultiSessionMode}
     * as {@link #value()}.
     */
    public enum AppMultiSessionMode {
        Disabled(0),
        EnabledDefaultOff(1),
        EnabledDefaultOn(2),
        EnabledEnforced(3);

        private final int value;

        AppMultiSessionMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public String id;
    public String name;
    /**
     * Holds a LaunchItemConnType ordinal. Since the desktop ordinal is 0, a fresh object reports
     * isDesktop() true.
     */
    public int type;
    public int source;
    public String sessionId;
    public String originID;
    public String iconPath;
    public AuthInfo authInfo;

    /**
     * Starts as an empty array so a fresh object has no null protocols. Reading a parcel in which
     * null was written still sets it to null.
     */
    public String[] protocols = new String[0];
    public String preferredProtocol;
    public int appMultiSessionMode;
    public boolean hasRemotableAssets;
    public boolean canLogoff;
    public boolean canReset;
    public boolean canRestart;
    public boolean canRollback;
    public boolean maximized;
    public String appCommandLine;
    public String licenseData;

    // connection to the agent, filled when the item is launched
    public boolean newConnNeeded;
    public String address;
    public int port;
    public int udpPort;
    public String token;
    public String thumbprint;
    public String thumbprintAlg;
    public String vdpserviceChannel;
    public String frameworkChannel;
    public String channelTicket;
    public boolean usbEnabled;
    public boolean usbVirtualChannelEnabled;

    // redirection to another server
    public String redirServerUrl;
    public String redirProtocolToken;
    public String redirectURI;

    public LaunchItemConnection() {
    }

    public LaunchItemConnection(LaunchItemConnection other) {
        // Makes a deep copy by round trip: it writes other into a fresh parcel, rewinds and reads
        // it back. As a result, no field is shared, and the AuthInfo comes back as a new object
        // through deserialization.
        Parcel p = Parcel.obtain();
        other.writeToParcel(p, 0);
        // Without rewinding, the read would start after the data just written.
        p.setDataPosition(0);
        readFromParcel(p);
        p.recycle();
    }

    protected LaunchItemConnection(Parcel in) {
        readFromParcel(in);
    }

    public boolean isDesktop() {
        return type == LaunchItemConnType.LaunchItemConnDesktop.ordinal();
    }

    public boolean isApp() {
        return type == LaunchItemConnType.LaunchItemConnApp.ordinal();
    }

    public boolean isAppSession() {
        return type == LaunchItemConnType.LaunchItemConnAppSession.ordinal();
    }

    /**
     * Must read exactly the order that writeToParcel writes. A field added to one method and not
     * the other shifts every later value.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        source = in.readInt();
        sessionId = in.readString();
        originID = in.readString();
        iconPath = in.readString();
        // readSerializable gives null when null was written, so a missing authInfo stays missing.
        authInfo = (AuthInfo) in.readSerializable();
        protocols = in.createStringArray();
        preferredProtocol = in.readString();
        appMultiSessionMode = in.readInt();
        // Any nonzero int reads as true.
        hasRemotableAssets = in.readInt() != 0;
        canLogoff = in.readInt() != 0;
        canReset = in.readInt() != 0;
        canRestart = in.readInt() != 0;
        canRollback = in.readInt() != 0;
        maximized = in.readInt() != 0;
        appCommandLine = in.readString();
        licenseData = in.readString();
        newConnNeeded = in.readInt() != 0;
        address = in.readString();
        port = in.readInt();
        udpPort = in.readInt();
        token = in.readString();
        thumbprint = in.readString();
        thumbprintAlg = in.readString();
        vdpserviceChannel = in.readString();
        frameworkChannel = in.readString();
        channelTicket = in.readString();
        usbEnabled = in.readInt() != 0;
        usbVirtualChannelEnabled = in.readInt() != 0;
        redirServerUrl = in.readString();
        redirProtocolToken = in.readString();
        redirectURI = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes defines the parcel layout that readFromParcel expects.
        out.writeString(id);
        out.writeString(name);
        out.writeInt(type);
        out.writeInt(source);
        out.writeString(sessionId);
        out.writeString(originID);
        out.writeString(iconPath);
        // The whole AuthInfo, certificates included, goes through Java serialization inside the
        // parcel.
        out.writeSerializable(authInfo);
        out.writeStringArray(protocols);
        out.writeString(preferredProtocol);
        out.writeInt(appMultiSessionMode);
        out.writeInt(hasRemotableAssets ? 1 : 0);
        out.writeInt(canLogoff ? 1 : 0);
        out.writeInt(canReset ? 1 : 0);
        out.writeInt(canRestart ? 1 : 0);
        out.writeInt(canRollback ? 1 : 0);
        out.writeInt(maximized ? 1 : 0);
        out.writeString(appCommandLine);
        out.writeString(licenseData);
        out.writeInt(newConnNeeded ? 1 : 0);
        out.writeString(address);
        out.writeInt(port);
        out.writeInt(udpPort);
        out.writeString(token);
        out.writeString(thumbprint);
        out.writeString(thumbprintAlg);
        out.writeString(vdpserviceChannel);
        out.writeString(frameworkChannel);
        out.writeString(channelTicket);
        out.writeInt(usbEnabled ? 1 : 0);
        out.writeInt(usbVirtualChannelEnabled ? 1 : 0);
        out.writeString(redirServerUrl);
        out.writeString(redirProtocolToken);
        out.writeString(redirectURI);
    }

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Parcelable.Creator<LaunchItemConnection> CREATOR =
            new Parcelable.Creator<LaunchItemConnection>() {
                @Override
                public LaunchItemConnection createFromParcel(Parcel in) {
                    // Goes through the Parcel constructor, the same reader the copy constructor
                    // relies on.
                    return new LaunchItemConnection(in);
                }

                @Override
                public LaunchItemConnection[] newArray(int size) {
                    return new LaunchItemConnection[size];
                }
            };
}
