package com.vmware.view.client.android.keyboard;

/**
 * One key event for the remote desktop: mType 0 is a scan code, 1 a Unicode character; mCode
 * holds the code and isDown tells press from release.
 */
public class VDPKeyboardPacket {
    public int mType;
    public int mCode;
    public boolean isDown;

    public VDPKeyboardPacket(int type, int code, boolean isDown) {
        this.mType = type;
        this.mCode = code;
        this.isDown = isDown;
    }
}
