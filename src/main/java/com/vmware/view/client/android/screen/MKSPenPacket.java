package com.vmware.view.client.android.screen;

/**
 * This class stores a single data point from an active stylus
 */
public final class MKSPenPacket {
   /**
    * Flag words are kept as plain ints; this class does not interpret their bits.
    */
   public int pointerFlags;

   /** PenPacket id */
   public int id;

   public int penFlags;

   /** x coordinate */
   public int x;

   /** y coordinate */
   public int y;

   /** pressure */
   public int pressure;

   /** pen rotation */
   public int rotation;

   /** pen tilt x */
   public int tiltX;

   /** pen tilt y */
   public int tiltY;

   /**
    * One line of field names and values, for logging.
    */
   @Override
   public String toString() {
      return "id: " + id +
            " pointerFlags: " + pointerFlags +
            " penFlags: " + penFlags +
            " x: " + x +
            " y: " + y +
            " pressure: " + pressure +
            " tiltX: " + tiltX +
            " tiltY: " + tiltY;
   }
}
