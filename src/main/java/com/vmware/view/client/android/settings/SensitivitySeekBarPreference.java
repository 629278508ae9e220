/*
 * Stores an integer setting chosen with a seek bar in a preference dialog; the stored value is the
 * bar's progress plus progressOffset, which is 0 here, so progress and value are the same number.
 * An unspecified default falls back to 50, and a change is persisted only when the positive button
 * is pressed and the change listener accepts it.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;

public class SensitivitySeekBarPreference extends DialogPreference {

   private final String logTag = this.getClass().getName();
   private int progressOffset = 0;
   private int value = 1;
   private SeekBar seekBar = null;

   public SensitivitySeekBarPreference(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   public SensitivitySeekBarPreference(Context context, AttributeSet attributeSet, int defStyle) {
      super(context, attributeSet, defStyle);
   }

   public void setValue(int newValue) {
      if (value == newValue){
         return;
      }
      value = newValue;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
         // For example, progress 30 with offset 0 gives 30.
         int newValue = seekBar.getProgress() + progressOffset;
         // The value is set and persisted only if no listener rejects it.
         if (callChangeListener(newValue)) {
            value = newValue;
            persistInt(value);
         }
      }
   }

   @Override
   protected View onCreateDialogView() {

      // If inflation fails the error is logged and seekBar keeps its earlier value, which is null
      // on the first creation.
      try {
         LayoutInflater mInflater = (LayoutInflater)
               getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         seekBar = (SeekBar)mInflater.inflate(R.layout.seek_bar, null, false);
         seekBar.setProgress(value - progressOffset);
      } catch(Exception e) {
         Logger.errorWithThrowable(logTag, "Error creating seek bar preference", e);
      }

      return seekBar;
   }

   @Override
   protected Object onGetDefaultValue(TypedArray typedArray, int index) {
      return typedArray.getInt(index, 50);
   }

   @Override
   protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

      if (restoreValue) {
         // Reads the persisted int, falling back to the current value, which is 1 unless set
         // earlier.
         value = getPersistedInt(value);
      } else {
         int newVal = 0;
         try {
            // A default that is not an Integer is logged and 0 is persisted and used instead.
            newVal = (Integer) defaultValue;
         } catch(Exception ex) {
            Logger.error(logTag, "Invalid default value: " + defaultValue.toString());
         }
         // Persist the default value and use it as the current value
         persistInt(newVal);
         value = newVal;
      }
   }
}
