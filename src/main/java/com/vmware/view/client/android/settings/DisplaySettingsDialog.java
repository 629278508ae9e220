/*
 * Shows a dialog for the remote-app display options: a device zoom level, an external display zoom
 * level and a storage redirection switch, all read from and written back to the shared
 * DisplaySettingsManager. Spinner choices only update the index fields; nothing is stored until OK
 * or Apply runs saveSettings, which persists the three values and then broadcasts them. The
 * external zoom spinner is enabled only while more than one display exists, and a display listener
 * keeps that in step from onStart to onStop.
 */
package com.vmware.view.client.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.vmware.view.client.android.R;

public class DisplaySettingsDialog extends AlertDialog implements DialogInterface.OnClickListener {
   private Context context;
   private LayoutInflater inflater;
   private DisplaySettingsManager settings;
   private Spinner deviceZoomSpinner;
   private String[] deviceZoomLabels;
   /**
    * Index of the device zoom spinner's current choice, held between selection and save; it starts
    * as the stored level, or 0 if that level is out of range.
    */
   private int deviceZoomIndex;
   private Spinner exZoomSpinner;
   private String[] exZoomLabels;
   private int exZoomIndex;
   private CheckBox storageCheckBox;
   private DisplayManager displayManager;
   private DisplayManager.DisplayListener displayListener;

   /**
    * Array adapter that centers the label of both the closed spinner and each dropdown row; it
    * expects every row layout to hold a TextView with id android.R.id.text1, as the platform
    * spinner layouts used here do.
    */
   private static class CenteredArrayAdapter<T> extends ArrayAdapter<T> {

      public CenteredArrayAdapter(Context context, int resource, T[] objects) {
         super(context, resource, objects);
      }

      private View centerText(View view) {
         TextView textView = (TextView)view.findViewById(android.R.id.text1);
         textView.setGravity(Gravity.CENTER);
         return view;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
         return centerText(super.getDropDownView(position, convertView, parent));
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         return centerText(super.getView(position, convertView, parent));
      }
   }

   public DisplaySettingsDialog(Context context) {
      super(context);
      this.context = context;
      settings = DisplaySettingsManager.getInstance(context);
      inflater = LayoutInflater.from(context);
      displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
   }

   /**
    * The three setters update the manager's fields and preferences first, so the broadcast that
    * follows carries the new values.
    */
   private void saveSettings() {
      settings.setDeviceZoomLevel(deviceZoomIndex);
      settings.setExZoomLevel(exZoomIndex);
      settings.setStorageRedirEnabled(storageCheckBox.isChecked());
      settings.broadcastSettings();
   }

   /**
    * With the device screen alone getDisplays returns one display and the spinner is disabled;
    * once an external display is attached the count is 2 and it is enabled.
    */
   private void updateExZoomEnabled() {
      if (displayManager.getDisplays().length > 1) {
         exZoomSpinner.setEnabled(true);
      } else {
         exZoomSpinner.setEnabled(false);
      }
   }

   /**
    * After show, OK and Apply are handled by the button listeners set there, so this path is left
    * for Cancel, which only closes the dialog.
    */
   @Override
   public void onClick(DialogInterface dialog, int which) {
      switch (which) {
         case BUTTON_POSITIVE:
            saveSettings();
            dismiss();
            break;

         case BUTTON_NEGATIVE:
            dismiss();
            break;

         case BUTTON_NEUTRAL:
            saveSettings();
            break;

         default:
            break;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // All views and buttons are set up before super.onCreate, because AlertDialog builds its
      // content from setView and setButton during that call.
      View view = inflater.inflate(R.layout.app_settings, null);

      setTitle(context.getString(R.string.remote_apps));

      deviceZoomSpinner = (Spinner) view.findViewById(R.id.device_display_zoom);
      deviceZoomIndex = settings.getDeviceZoomLevel();
      deviceZoomLabels =  context
            .getResources().getStringArray(R.array.device_display_zoom_levels);

      // A stored level outside the label array, for example 7 when the array holds fewer entries,
      // falls back to 0, and the corrected value is written back at once.
      if (deviceZoomIndex < 0 || deviceZoomIndex >= deviceZoomLabels.length) {
         deviceZoomIndex = 0;
         settings.setDeviceZoomLevel(deviceZoomIndex);
      }
      ArrayAdapter<String> deviceZoomAdapter =
         new CenteredArrayAdapter<String>(context,
                                          android.R.layout.simple_spinner_item,
                                          deviceZoomLabels);
      deviceZoomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      deviceZoomSpinner.setAdapter(deviceZoomAdapter);
      deviceZoomSpinner.setSelection(deviceZoomIndex);
      deviceZoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view,
                                    int position, long id) {
             deviceZoomIndex = position;
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
             deviceZoomIndex = 0;
         }
      });

      exZoomSpinner = (Spinner) view.findViewById(R.id.external_display_zoom);
      exZoomIndex = settings.getExZoomLevel();
      exZoomLabels =  context
            .getResources().getStringArray(R.array.ex_display_zoom_levels);

      // Same range check as the device zoom: an invalid stored external level becomes 0 and is
      // stored.
      if (exZoomIndex < 0 || exZoomIndex >= exZoomLabels.length) {
         exZoomIndex = 0;
         settings.setExZoomLevel(exZoomIndex);
      }
      ArrayAdapter<String> exZoomAdapter =
         new CenteredArrayAdapter<String>(context,
                                          android.R.layout.simple_spinner_item,
                                          exZoomLabels);
      exZoomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      exZoomSpinner.setAdapter(exZoomAdapter);
      exZoomSpinner.setSelection(exZoomIndex);
      exZoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view,
                                    int position, long id) {
            exZoomIndex = position;
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
            exZoomIndex = 0;
         }
      });

      storageCheckBox = (CheckBox) view.findViewById(R.id.storage_redirection);
      storageCheckBox.setChecked(settings.isStorageRedirEnabled());

      setView(view);
      String positiveButtonText = context.getString(R.string.action_ok);
      String negativeButtonText = context.getString(R.string.action_cancel);
      String neutralButtonText = context.getString(R.string.apply);
      setButton(BUTTON_POSITIVE, positiveButtonText, this);
      setButton(BUTTON_NEGATIVE, negativeButtonText, this);
      setButton(BUTTON_NEUTRAL, neutralButtonText, this);

      // Keeps the external zoom spinner in step as displays come and go while the dialog is shown.
      // It is registered in onStart with a null handler, which uses the calling thread's looper.
      displayListener = new DisplayManager.DisplayListener() {
         @Override
         public void onDisplayAdded(int displayId) {
            updateExZoomEnabled();
         }

         @Override
         public void onDisplayChanged(int displayId) {
            updateExZoomEnabled();
         }

         @Override
         public void onDisplayRemoved(int displayId) {
            updateExZoomEnabled();
         }
      };

      // Sets the starting state before the listener is registered, so a dialog opened with one
      // display shows the spinner already disabled.
      updateExZoomEnabled();

      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Checked again on every start, because displays may have been added or removed while the
      // dialog was stopped.
      displayManager.registerDisplayListener(displayListener, null);
      updateExZoomEnabled();
   }

   @Override
   protected void onStop() {
      // Unregistered before super.onStop so no display callback reaches the spinner after the
      // dialog stops.
      displayManager.unregisterDisplayListener(displayListener);
      super.onStop();
   }

   /**
    * AlertDialog dismisses itself after its own button handler runs, so Apply could not keep the
    * dialog open that way; replacing the click listeners after super.show, once the buttons exist,
    * lets Apply save without closing while OK still saves and closes.
    */
   @Override
   public void show() {
      super.show();
      Button positiveButton = getButton(BUTTON_POSITIVE);
      positiveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            saveSettings();
            dismiss();
         }
      });

      Button applyButton = getButton(BUTTON_NEUTRAL);
      applyButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            saveSettings();
         }
      });
   }
}
