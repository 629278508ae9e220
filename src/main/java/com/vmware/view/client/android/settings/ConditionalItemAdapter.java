package com.vmware.view.client.android.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vmware.view.client.android.Native;

import ralvatro.CodecUtil;

/*
 * This class is for to controlling the enable/disable state of selector list preference items.
 * In H.264 feature, the maximum resolution is limited. We only allow the cases that client can 
 * support to be the selector.
 */
class ConditionalItemAdapter extends ArrayAdapter<String> {
   
   /**
    * Holds one flag per item, at the same index as the objects array. getView and isEnabled read
    * from it.
    */
   private boolean[] enabled = null;
   
   // PCoIP, RDP and VMware Blast protocols are differentiated.
   public static String product = null;
   
   /**
    * product must be set before the adapter is built, because it is read only here. Null or any
    * value other than "BLAST" leaves every item enabled.
    */
   ConditionalItemAdapter(Context context, int textViewResourceId, String[] objects) {
      super(context, textViewResourceId, objects);
      int numItem = objects.length;
      enabled = new boolean[numItem];
      
      // Assume that all items are enabled for initialization
      for (int i = 0; i< numItem; i++) enabled[i] = true;
      
      // If using H264 mode, the enable/disable state needs to be recalculated for the disabled cases.
      if ("BLAST".equalsIgnoreCase(product)) {
         if (Native.getInstance().nativeGetUsingH264State())
            updateEnabledState(objects);
      }
   }
   
   /**
    * Returns CodecUtil.isUnsupportedResolution, so true means the size is over the limit. Input looks
    * like "1920 * 1080": it is split on '*' and non-digits are stripped, giving 1920 and 1080. If
    * parsing fails, any value not yet parsed stays 0. Text without exactly one '*' returns false.
    */
   public boolean isResolutionSupported(String resolution) {
      String[] widthHeight = resolution.split("[*]");
      int width = 0;
      int height = 0;
      if ((widthHeight != null) && (widthHeight.length == 2)) {
         
         try {
            widthHeight[0] = widthHeight[0].replaceAll("\\D+","");
            widthHeight[1] = widthHeight[1].replaceAll("\\D+","");
            width = Integer.parseInt(widthHeight[0]);
            height = Integer.parseInt(widthHeight[1]);
         } catch (NumberFormatException nfe) { }
         
         return CodecUtil.isUnsupportedResolution(width, height);
      } else {
         return false;
      }
   }
   
   public void updateEnabledState(String[] objects) {
      String resolutionTemp;
      
      for (int i = 0, numItem = objects.length; i < numItem; i++) {
         // Null items keep their initial enabled state.
         if (objects[i] != null) {
            if (objects[i].contains("(") || objects[i].contains(")")) {
               // Only the text inside parentheses is used. For example, "Full HD (1920*1080)"
               // splits into ["Full HD ", "1920*1080"], and index 1 is taken.
               resolutionTemp = objects[i].split("[()]+")[1];
            } else {
               resolutionTemp = objects[i];
            }
            enabled[i] = (!isResolutionSupported(resolutionTemp));
         }
      }
  }
  /* 
   * Change the color of text view for the disabled item.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      TextView tv = (TextView) super.getView(position, convertView, parent);
      if (enabled[position]) {
          tv.setTextColor(Color.BLACK);
      } else {
          tv.setTextColor(Color.GRAY);
      }
      return tv;
  }
  
  /* 
   * Enable/Disable the specific item.
   */
  @Override
  public boolean isEnabled(int position) {
      return enabled[position];
  }
}
