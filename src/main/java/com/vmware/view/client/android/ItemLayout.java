package com.vmware.view.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout for a single desktop/application item.
 */
public class ItemLayout extends LinearLayout {

   private Drawable iconDrawable; 
   private Context context;
   private ImageView iconView;
   private ItemLayoutListener listener;

   /**
    * The listener is set only when the context implements ItemLayoutListener. Otherwise binding
    * goes unreported.
    */
   public ItemLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
     
      this.context = context;

      // Check if the Context object is actually an instance of ItemLayoutListener,
      // and if it is, then keep a reference to it.
      if (context instanceof ItemLayoutListener) {
         listener = (ItemLayoutListener) context;
      }
   }

   /**
    * view must be an ImageView whose layout params are LinearLayout.LayoutParams, or the casts
    * throw. Null names leave the current text unchanged.
    */
   public void bind(View view, ShortcutItem item) {
      iconView = (ImageView) view;

      TextView desktopNameView = (TextView) findViewById(R.id.desktop_name);
      TextView serverNameView = (TextView) findViewById(R.id.server_name);

      if (desktopNameView != null && item.desktopName != null) {
         desktopNameView.setText(item.desktopName);
      }

      if (serverNameView != null && item.serverName != null) {
         serverNameView.setText(item.serverName);
      }
      
      BitmapDrawable drawable = new BitmapDrawable(getResources(), item.icon);
      iconDrawable = drawable;
      iconView.setImageDrawable(drawable);

      LinearLayout.LayoutParams lp = 
              (LinearLayout.LayoutParams) iconView.getLayoutParams();
      // The dimensions are resolved to pixels and truncated to int by the cast.
      lp.width = (int) context.getResources().getDimension(R.dimen.image_width);
      lp.height = (int) context.getResources().getDimension(R.dimen.image_height);

      iconView.setLayoutParams(lp);

      // Store the bound item as the tag of this ItemLayout.
      setTag(item);

      // Inform the listener that we have successfully completed binding.
      if (listener != null) {
         listener.saveItem(item);
      }
   }

   public Drawable getIconDrawable() {
      return iconDrawable;
   }

   // Returns the icon bitmap of the bound item.
   public Bitmap getBitmap() {
      return ((ShortcutItem) getTag()).icon;
   }
   
   public ImageView getIconView() {
      return iconView;
   }

   // Sets the icon bitmap with that passed in from the caller.
   public void setBitmap(Bitmap bitmap) {
      // A null bitmap is ignored and the current icon is kept.
      if (bitmap == null) {
         return;
      }

      BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
      iconDrawable = drawable;
      ShortcutItem item = (ShortcutItem) getTag();
      // Changes the bound item itself, so anyone else holding the same ShortcutItem sees the new
      // icon.
      item.icon = bitmap;
      setTag(item);
      iconView.setImageDrawable(drawable);
      requestLayout();
   }
}
