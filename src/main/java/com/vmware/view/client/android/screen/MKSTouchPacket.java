package com.vmware.view.client.android.screen;

/**
 * One touch point sent to the remote desktop: position in desktop pixels, the Native.TOUCH_* flag
 * and the pointer id.
 */
public final class MKSTouchPacket {
   public int x;
   public int y;
   public int flag;
   public int id;
}
