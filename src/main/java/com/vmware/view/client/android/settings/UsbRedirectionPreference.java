/*
 * Lists attached USB devices as check boxes in a button-less preference dialog and starts or stops
 * redirecting each one when it is toggled. Opening the dialog asks UsbRedirectionManager to
 * enumerate devices only when a session is ready; results arrive through onDevices, which
 * refreshes the adapter. Each row reads its grant state from the manager, and a toggle either
 * requests Android USB permission, starts redirection or stops it.
 */
package com.vmware.view.client.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.usb.UsbDeviceInfo;
import com.vmware.view.client.android.usb.UsbManagerWrapper;
import com.vmware.view.client.android.usb.UsbRedirectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbRedirectionPreference extends DialogPreference
      implements UsbRedirectionManager.UsbEnumListener {
   private UsbDeviceAdapter deviceAdapter;

   public UsbRedirectionPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Blocks another toggle for 2000 ms after a start or stop request, by disabling the button and
    * posting its re-enable to the button's own message queue.
    */
   public static void disableTemporarily(final CompoundButton button) {
      button.setEnabled(false);
      button.postDelayed(new Runnable() {
         @Override
         public void run() {
            button.setEnabled(true);
         }
      }, 2000);
   }

   @Override
   public void onDevices(List<UsbDeviceInfo> devices) {
      // Sorts the given list in place by UsbDeviceInfo's natural order before the adapter copies
      // it.
      Collections.sort(devices);
      deviceAdapter.setDevices(devices);
      deviceAdapter.notifyDataSetChanged();
   }

   class UsbDeviceAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
      private List<UsbDeviceInfo> devices;
      private Context context;

      public UsbDeviceAdapter(Context context) {
         this.devices = new ArrayList<UsbDeviceInfo>();
         this.context = context;
      }

      public void setDevices(List<UsbDeviceInfo> devices) {
         // Copies the entries, so later changes to the caller's list do not alter the rows.
         this.devices.clear();
         this.devices.addAll(devices);
      }

      @Override
      public int getCount() {
         return devices.size();
      }

      @Override
      public Object getItem(int position) {
         return devices.get(position);
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // A new CheckBox is built for every row and convertView is not reused. The checked state
         // is set before the listener is attached, so binding a row does not itself start or stop
         // redirection; a device granted to another session shows disabled.
         UsbDeviceInfo device = (UsbDeviceInfo) getItem(position);
         UsbRedirectionManager usbRedir = UsbRedirectionManager.getInstance(context);
         boolean granted = usbRedir.hasGrant(device);

         CheckBox checkbox = new CheckBox(context);
         checkbox.setChecked(granted);
         checkbox.setText(device.deviceName);
         checkbox.setTag(device);
         checkbox.setOnCheckedChangeListener(this);
         checkbox.setEnabled(!usbRedir.isGrantedToOther(device));

         return checkbox;
      }

      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
         UsbDeviceInfo deviceInfo = (UsbDeviceInfo) button.getTag();
         UsbDevice device = deviceInfo.device;
         Context context = UsbRedirectionPreference.this.getContext();
         UsbRedirectionManager usbRedir = UsbRedirectionManager.getInstance(context);

         // With no ready session only the message is shown and no redirection call is made.
         if (!usbRedir.isSessionReady()) {
            Toast.makeText(context, R.string.usb_operation_failed, Toast.LENGTH_LONG).show();
            return;
         }

         if (isChecked) {
            if (usbRedir.isGrantedToOther(deviceInfo)) {
               Toast.makeText(context, R.string.usb_device_used_by_other_session,
                  Toast.LENGTH_LONG).show();
               // Rebinding every row resets the box to what hasGrant reports for the device.
               notifyDataSetChanged();
               return;
            }

            UsbManagerWrapper usbMgr = UsbManagerWrapper.getInstance(context);
            // Without permission only the request is made; redirection is not started in this
            // call.
            if (!usbMgr.hasPermission(device)) {
               usbMgr.requestPermission(device);
            } else {
               usbRedir.redirectDevice(deviceInfo);
               disableTemporarily(button);
            }
         } else {
            usbRedir.stopRedirect(deviceInfo);
            disableTemporarily(button);
         }
      }
   }

   @Override
   protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
      super.onPrepareDialogBuilder(builder);
      // Null texts remove both buttons, so the dialog has no OK or Cancel.
      builder.setPositiveButton(null, null);
      builder.setNegativeButton(null, null);
   }

   @Override
   protected View onCreateDialogView() {
      Context context = getContext();
      LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
         Context.LAYOUT_INFLATER_SERVICE);
      View view = mInflater.inflate(R.layout.usb_redirection_options, null);
      ListView deviceList = (ListView) view.findViewById(R.id.device_list);
      deviceAdapter = new UsbDeviceAdapter(context);

      // The adapter exists before start2 so onDevices can fill it even if called during start2;
      // without a ready session the list stays empty and the empty view is shown.
      UsbRedirectionManager usbRedir = UsbRedirectionManager.getInstance(context);
      if (usbRedir.isSessionReady()) {
         usbRedir.start2(this);
      }

      deviceList.setAdapter(deviceAdapter);
      deviceList.setEmptyView((TextView) view.findViewById(R.id.device_empty));

      return view;
   }
}
