/*
 * Holds one shortcut's id, screen and cell-grid placement, type, icon and server and desktop
 * names, with a copy constructor and a debug string.
 */
package com.vmware.view.client.android;

import android.graphics.Bitmap;

class ShortcutItem {
   String itemId = null;
   int screen = -1;
   // The position of the item in a cell layout
   int cellX = -1;
   int cellY = -1;
   int spanX = 1;
   int spanY = 1;
   int maxX = -1;
   int maxY = -1;
   int type = -1;
   Bitmap icon = null;
   String serverName = null;
   String desktopName = null;

   boolean dirty = false;

   public ShortcutItem() {
   }

   /**
    * Copies every field except type and dirty, which keep their defaults of -1 and false. The icon
    * Bitmap reference is shared, not duplicated.
    */
   public ShortcutItem(ShortcutItem other) {
      this.itemId = other.itemId;
      this.cellX = other.cellX;
      this.cellY = other.cellY;
      this.spanX = other.spanX;
      this.maxX = other.maxX;
      this.maxY = other.maxY;
      this.spanY = other.spanY;
      this.screen = other.screen;
      this.icon = other.icon;
      this.serverName = other.serverName;
      this.desktopName = other.desktopName;
   }

   @Override public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Item").append("(").append("id=").append(itemId).append(" screen=").append(screen).append(" cellX=")
         .append(cellX).append(" cellY=").append(cellY).append(" spanX=").append(spanX).append(" spanY=").append(spanY)
         .append(" maxX=").append(maxX).append(" maxY=").append(maxY).append(" serverName=").append(serverName)
         .append(" desktopName=").append(desktopName).append(")");
      return sb.toString();
   }
}
