/*
 * Edits the secondary display options in a preference dialog: whether it is on, a mode of 1, 2 or
 * 3 chosen by radio buttons, a zoom level and a screen wake switch. onCreateDialogView loads the
 * stored values through Utility into the controls and the displayMode and zoomLevel fields, the
 * listeners keep those fields and the controls' enabled state current, and the positive button
 * writes them to the app's shared preferences. How much of the dialog is shown depends on
 * Utility.isPreferenceEnabled and Utility.isChromeOs. Closing also stores whether the dialog was
 * confirmed as this preference's own boolean.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.util.Utility;

public class SecondaryDisplayDialogPreference extends DialogPreference implements
      RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
   private SharedPreferences prefs;

   // 1: presentation, 2: multimon, 3: external mirror
   private int displayMode;
   /**
    * Spinner index of the chosen zoom, loaded when the dialog view is created and updated on each
    * selection.
    */
   private int zoomLevel;
   private String[] zoomLevels;
   private CheckBox enableCheckBox;
   private RadioButton presentationRadio;
   private RadioButton multimonRadio;
   private RadioButton externalMirrorRadio;
   private Spinner zoomSpinner;
   private CheckBox screenWakeCheckBox;

   @Override
   public void onCheckedChanged(RadioGroup group, int id) {
      // Maps the checked radio to its mode number; any other id, such as -1 when the group is
      // cleared, leaves displayMode as it was.
      switch (id) {
      case R.id.secondary_display_presentation:
         displayMode = 1;
         break;
      case R.id.secondary_display_multimon:
         displayMode = 2;
         break;
      case R.id.secondary_display_externalmirror:
         displayMode = 3;
         break;
      default:
         break;
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Only the enable box drives this handler; any other button passing through is ignored.
      if (buttonView != enableCheckBox) {
         return;
      }

      // Turning the feature on enables every other control and checks screen wake; turning it off
      // disables them and unchecks it.
      if (isChecked) {
         presentationRadio.setEnabled(true);
         multimonRadio.setEnabled(true);
         externalMirrorRadio.setEnabled(true);
         zoomSpinner.setEnabled(true);
         screenWakeCheckBox.setEnabled(true);
         screenWakeCheckBox.setChecked(true);
      } else {
         presentationRadio.setEnabled(false);
         multimonRadio.setEnabled(false);
         externalMirrorRadio.setEnabled(false);
         zoomSpinner.setEnabled(false);
         screenWakeCheckBox.setEnabled(false);
         screenWakeCheckBox.setChecked(false);
      }
   }

   public SecondaryDisplayDialogPreference (Context context,
         AttributeSet attrs) {
      super(context, attrs);
      prefs = Utility.getAppSharedPreferences(getContext());
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (DialogInterface.BUTTON_POSITIVE == which) {
         boolean enableSecondaryDisplay = enableCheckBox.isChecked();
         SharedPreferences.Editor edit = prefs.edit();
         edit.putBoolean("ENABLE_SECONDARY_DISPLAY",
                         enableSecondaryDisplay);

         // Mode, zoom and screen wake are written only while enabled, so turning the feature off
         // keeps their earlier stored values for when it is turned on again.
         if (enableSecondaryDisplay) {
            edit.putInt("SECONDARY_DISPLAY_MODE", displayMode);
            edit.putInt("SECONDARY_DISPLAY_ZOOM_LEVEL", zoomLevel);
            edit.putBoolean("ENABLE_SCREEN_WAKE",
                            screenWakeCheckBox.isChecked());
         }

         edit.apply();
         // Set only on the positive button, after the edits are queued by apply.
         DisplayLayout.getInstance().zooming = true;
      }
   }

   @Override
   protected View onCreateDialogView() {
      LayoutInflater inflater = (LayoutInflater)
            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      ScrollView contentView = (ScrollView) inflater.inflate(
            R.layout.secondary_display_options, null, false);
      // Listeners are attached before any control receives its stored state, so the setChecked
      // calls below also run the handlers above and update displayMode and the enabled states.
      enableCheckBox = (CheckBox) contentView
                          .findViewById(R.id.enable_secondary_display);
      enableCheckBox.setOnCheckedChangeListener(this);

      RadioGroup group = (RadioGroup) contentView
                            .findViewById(R.id.secondary_display_mode);
      group.setOnCheckedChangeListener(this);

      presentationRadio = (RadioButton) contentView
                             .findViewById(R.id.secondary_display_presentation);
      multimonRadio = (RadioButton) contentView
                          .findViewById(R.id.secondary_display_multimon);
      externalMirrorRadio = (RadioButton) contentView
               .findViewById(R.id.secondary_display_externalmirror);

      screenWakeCheckBox =
            (CheckBox)contentView.findViewById(R.id.enable_screen_wake);

      zoomSpinner = (Spinner) contentView
                       .findViewById(R.id.secondary_display_zoom);

      zoomLevel = Utility.getSecondaryDisplayZoomLevel(prefs);
      zoomLevels = getContext().getResources().getStringArray(
                      R.array.ex_display_zoom_levels);

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
              android.R.layout.simple_spinner_item, zoomLevels) {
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
      };

      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      zoomSpinner.setAdapter(adapter);
      zoomSpinner.setSelection(zoomLevel);
      zoomSpinner.setOnItemSelectedListener(
         new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               zoomLevel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
               zoomLevel = 0;
            }
      });

      // In this branch only the mode group is hidden, and displayMode is not loaded from
      // preferences, so it keeps the field's current value.
      if (Utility.isPreferenceEnabled()) {
         group.setVisibility(View.GONE);
      } else if (Utility.isChromeOs()) {
         group.setVisibility(View.GONE);
         zoomSpinner.setVisibility(View.GONE);
         screenWakeCheckBox.setVisibility(View.GONE);
         ((TextView)contentView.findViewById(R.id.zoom_text)).setVisibility(View.GONE);
         enableCheckBox.setChecked(Utility.isSecondaryDisplayEnabled(prefs));
      } else {
         if (Utility.isSecondaryDisplayEnabled(prefs)) {
            // The listener is already registered, so this also runs onCheckedChanged. That enables
            // the controls and checks screen wake; the stored value is applied again below.
            enableCheckBox.setChecked(true);
         } else {
            presentationRadio.setEnabled(false);
            multimonRadio.setEnabled(false);
            externalMirrorRadio.setEnabled(false);
            zoomSpinner.setEnabled(false);
            screenWakeCheckBox.setEnabled(false);
         }

         // Checking a radio also fires the group listener, which sets displayMode to the same
         // value again; a stored mode other than 1, 2 or 3 checks no radio.
         displayMode = Utility.getSecondaryDisplayMode(prefs);
         switch (displayMode) {
         case 1:
            presentationRadio.setChecked(true);
            break;
         case 2:
            multimonRadio.setChecked(true);
            break;
         case 3:
            externalMirrorRadio.setChecked(true);
            break;
         default:
            break;
         }
      }

      // Runs last so the stored value wins over the check the enable listener applied: with the
      // feature enabled and screen wake stored as false, the box ends up unchecked.
      screenWakeCheckBox.setChecked(Utility.isScreenWakeEnabled(prefs));

      return contentView;
   }

   @Override
   protected void onDialogClosed(boolean positiveResult) {
      super.onDialogClosed(positiveResult);
      persistBoolean(positiveResult);
   }
}
