/*
 * Binds to ViewUsbService and talks to it over Messenger IPC. The constructor starts the bind, and
 * once the service connects the client sends an initial message with code 1. That message carries
 * the launch item id, the connection info and a reply Messenger. Replies come back to
 * UsbReplyHandler, which switches on the message code and passes each one to a dispatch method
 * that unpacks the Bundle and calls the matching UsbEventListener callback. The send methods each
 * tag a Bundle with the same launch item id and post a request code through serviceMessenger,
 * which is assigned only in onServiceConnected, so requests must wait for the connection.
 */
package com.vmware.view.client.android.usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

public class UsbServiceClient {
   /**
    * Callbacks for service replies; each one is invoked from UsbReplyHandler on the Looper that
    * handler was created with.
    */
   interface UsbEventListener
   {
      void onStartupStarted();
      void onResumed();
      void onStarted();
      void onReady();
      void onStopped();
      void onDeviceAdded(long deviceId);
      void onDeviceRemoved(long deviceId);
      void onDevicesEnumerated(ViewUsbEnumData[] devices);
      void onError(int errorCode, String errorString);
   }

   /**
    * Assigned only when the service connects; every send method posts through it.
    */
   private Messenger serviceMessenger;
   /**
    * Handed to the service only in the initial message; replies posted to it arrive in
    * UsbReplyHandler.
    */
   private Messenger replyMessenger;

   private ServiceConnection serviceConnection;

   private String launchItemId;
   private ViewUsbConnectionInfo connectionInfo;
   private UsbEventListener listener;

   public UsbServiceClient(Context context, String launchItemId,
         ViewUsbConnectionInfo connectionInfo, UsbEventListener listener) {
      // The no-argument Handler binds to the Looper of the thread running this constructor, so
      // that thread needs one and every listener call arrives on it.
      this.replyMessenger = new Messenger(new UsbReplyHandler());
      this.serviceConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);

            // Uses the constructor parameters captured by this anonymous class rather than the
            // fields assigned below.
            Bundle data = new Bundle();
            data.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);
            data.putParcelable("EXTRA_VIEW_USB_CONNECTION_INFO", connectionInfo);

            // Initial request, carrying the reply messenger
            Message message = new Message();
            message.what = 1;
            // The send methods below never set replyTo, so this first message is the only one that
            // hands over a reply channel.
            message.replyTo = replyMessenger;
            message.setData(data);
            try {
               // A RemoteException here is only printed; the listener is not told.
               serviceMessenger.send(message);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
         }
      };

      this.launchItemId = launchItemId;
      this.connectionInfo = connectionInfo;
      this.listener = listener;

      // BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected runs later on
      // the main thread, by which time the fields above are set.
      context.bindService(new Intent(context, ViewUsbService.class),
            serviceConnection,
            Context.BIND_AUTO_CREATE);
   }

   public void unbind(Context context) {
      // Releases the binding through the same serviceConnection object; Android throws
      // IllegalArgumentException if it is no longer registered, as on a second call.
      context.unbindService(serviceConnection);
   }

   /**
    * Reply code 18; a missing code key reads as 0 and a missing string as null.
    */
   private void dispatchError(Message message) {
      final Bundle data = message.getData();
      int errorCode = data.getInt("EXTRA_USB_MSG_ID");
      String errorString = data.getString("EXTRA_USB_MSG_STRING");

      listener.onError(errorCode, errorString);
   }

   private void dispatchStopped(Message message) {
      listener.onStopped();
   }

   private void dispatchStartupStarted(Message message) {
      listener.onStartupStarted();
   }

   private void dispatchStarted(Message message) {
      listener.onStarted();
   }

   private void dispatchResumed(Message message) {
      listener.onResumed();
   }

   /**
    * Codes 6 and 7 carry the id under EXTRA_DEVICE_ID; a missing key reads as 0.
    */
   private void dispatchDeviceAdded(Message message) {
      long deviceId;

      deviceId = message.getData().getLong("EXTRA_DEVICE_ID");

      listener.onDeviceAdded(deviceId);
   }

   private void dispatchDeviceRemoved(Message message) {
      long deviceId;

      deviceId = message.getData().getLong("EXTRA_DEVICE_ID");

      listener.onDeviceRemoved(deviceId);
   }

   /**
    * Reply code 8. The class loader is set before reading so the Bundle can rebuild
    * ViewUsbEnumData items when it unparcels them. A missing array becomes a zero-length one, so
    * the listener never gets null, and arraycopy throws ArrayStoreException if an element is not a
    * ViewUsbEnumData.
    */
   private void dispatchDevicesEnumerated(Message message) {
      Bundle data;
      Parcelable devicesEnumData[];
      int n;

      data = message.getData();
      data.setClassLoader(ViewUsbEnumData.class.getClassLoader());
      devicesEnumData = data.getParcelableArray("EXTRA_USB_DEVICES");
      n = 0;
      if (devicesEnumData != null) {
         n = devicesEnumData.length;
      }

      ViewUsbEnumData devices[] = new ViewUsbEnumData[n];
      if (devicesEnumData != null) {
         System.arraycopy(devicesEnumData, 0, devices, 0, n);
      }

      listener.onDevicesEnumerated(devices);
   }

   private void dispatchReady(Message message) {
      listener.onReady();
   }

   // Handles replies from ViewUsbService by message code
   class UsbReplyHandler extends Handler {
      @Override
      public void handleMessage(Message message) {
         // Any code without a case here is dropped silently.
         switch (message.what) {
            case 5: {
               dispatchReady(message);
               break;
            }
            case 6: {
               dispatchDeviceAdded(message);
               break;
            }
            case 7: {
               dispatchDeviceRemoved(message);
               break;
            }
            case 8: {
               dispatchDevicesEnumerated(message);
               break;
            }
            case 17: {
               dispatchStopped(message);
               break;
            }
            case 18: {
               dispatchError(message);
               break;
            }
            case 12: {
               dispatchStartupStarted(message);
               break;
            }
            case 16: {
               dispatchStarted(message);
               break;
            }
            case 13: {
               dispatchResumed(message);
               break;
            }
            default: {
               break;
            }
         }
      }
   };

   /**
    * Only codes 10, 11, 14 and 15 are sent; any other code returns false before anything is
    * posted. A true result means only that the message was queued, not that the service acted on
    * it; a RemoteException also yields false.
    */
   public boolean sendRequest(int requestType) {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);

      Message message = new Message();
      // Only these request codes are accepted here
      switch(requestType) {
         case 10:
         case 11:
         case 14:
         case 15:
           message.what = requestType;
           break;
         default:
            return false;
      }
      message.setData(data);

      try {
         serviceMessenger.send(message);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Request code 2; sendDisconnectDevice builds the same Bundle with code 3, so the code alone
    * tells the two apart.
    */
   public boolean sendConnectDevice(long deviceId) {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);
      data.putLong("EXTRA_DEVICE_ID", deviceId);

      Message message = new Message();
      message.what = 2;
      message.setData(data);

      try {
         serviceMessenger.send(message);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   public boolean sendDisconnectDevice(long deviceId) {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);
      data.putLong("EXTRA_DEVICE_ID", deviceId);

      Message message = new Message();
      message.what = 3;
      message.setData(data);

      try {
         serviceMessenger.send(message);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Request code 4, carrying only the launch item id.
    */
   public boolean sendRefreshDevices() {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);

      Message message = new Message();
      message.what = 4;
      message.setData(data);

      try {
         serviceMessenger.send(message);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Request code 9, carrying only the launch item id.
    */
   public boolean sendDisconnectAll() {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);

      Message message = new Message();
      message.what = 9;
      message.setData(data);

      try {
         serviceMessenger.send(message);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }
}
