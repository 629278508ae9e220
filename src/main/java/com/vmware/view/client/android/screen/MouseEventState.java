package com.vmware.view.client.android.screen;

/**
 * One mouse event for the remote desktop: position (absolute or relative, scaled or not), the
 * buttons pressed (1 or 0 each) and the wheel movement dz.
 */
public final class MouseEventState {
   public int x;
   public int y;
   public int dz;
   public boolean absolute;
   public boolean scaled;
   public int button0;
   public int button1;
   public int button2;
   public int button4;
   public int button5;
}
