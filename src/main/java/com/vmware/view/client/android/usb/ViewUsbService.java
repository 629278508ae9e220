/*
 * Bound service that relays USB requests from clients to a ViewUsb instance and sends its events
 * back. Each client names itself with a launch item id. A connect request (what 1) records the
 * reply messenger under that id, and later ViewUsb callbacks for the id are forwarded through
 * sendToClient. The handler also manages two exclusive slots, firstItemId and secondItemId. Each
 * slot is held by one item id at a time through claim and release requests, and a USB disconnect
 * clears it.
 */
package com.vmware.view.client.android.usb;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.vmware.view.client.android.cdk.ViewUsb;

import java.util.HashMap;
import java.util.Map;

public class ViewUsbService extends Service implements ViewUsb.OnUsbEventListener {
   private ViewUsb usb;
   private Messenger messenger = new Messenger(new ServiceHandler());
   /**
    * Reply messengers by item id, filled by handleConnectUsb.
    */
   private Map<String, Messenger> clientMessengers = new HashMap<String, Messenger>();
   /**
    * Ids holding the two slots; null or empty means the slot is free.
    */
   private String firstItemId;
   private String secondItemId;

   @Override
   public IBinder onBind(Intent intent) {
      // A new ViewUsb is created on each bind, replacing any earlier one.
      usb = new ViewUsb();
      usb.initFields();
      usb.setOnUsbEventListener(this);
      return messenger.getBinder();
   }

   /**
    * Routes client request codes to handlers. Replies use their own codes (5 to 8, 12, 13 and 16
    * to 18), and unknown request codes are ignored.
    */
   class ServiceHandler extends Handler {
      @Override
      public void handleMessage(Message message) {
         switch (message.what) {
         case 1:
            handleConnectUsb(message);
            break;
         case 9:
            handleDisconnectUsb(message);
            break;
         case 4:
            handleGetDevices(message);
            break;
         case 10:
            handleFirstClaim(message);
            break;
         case 11:
            handleFirstRelease(message);
            break;
         case 14:
            handleSecondClaim(message);
            break;
         case 15:
            handleSecondRelease(message);
            break;
         case 2:
            handleConnectDevice(message);
            break;
         case 3:
            handleDisconnectDevice(message);
            break;
         }
      }
   }

   /**
    * Each ViewUsb callback builds a message with its own code and extras, then hands it to
    * sendToClient for that item id.
    */
   @Override
   public void onUsbChannelOpened(String itemId) {
      Message message = new Message();
      message.what = 5;
      sendToClient(itemId, message);
   }

   @Override
   public void onUsbDeviceConnected(String itemId, long id) {
      Bundle data = new Bundle();
      data.putLong("EXTRA_DEVICE_ID", id);
      Message message = new Message();
      message.what = 6;
      message.setData(data);
      sendToClient(itemId, message);
   }

   @Override
   public void onUsbDeviceDisconnected(String itemId, long id) {
      Bundle data = new Bundle();
      data.putLong("EXTRA_DEVICE_ID", id);
      Message message = new Message();
      message.what = 7;
      message.setData(data);
      sendToClient(itemId, message);
   }

   @Override
   public void onUsbError(String itemId, int errMsgId, String errMsgString) {
      Bundle data = new Bundle();
      data.putInt("EXTRA_USB_MSG_ID", errMsgId);
      data.putString("EXTRA_USB_MSG_STRING", errMsgString);
      Message message = new Message();
      message.what = 18;
      message.setData(data);
      sendToClient(itemId, message);
   }

   /**
    * A message for an id with no registered messenger, or one whose send fails, is silently
    * dropped. Events raised before that id's connect request are therefore lost.
    */
   private void sendToClient(String itemId, Message message) {
      Messenger clientMessenger = clientMessengers.get(itemId);
      if (clientMessenger == null) {
         return;
      }
      try {
       clientMessenger.send(message);
      } catch (RemoteException e) {
       // ignore
      }
   }

   private void handleConnectUsb(Message message) {
      Bundle data = message.getData();
      // Sets the class loader so that getParcelable can rebuild ViewUsbConnectionInfo from the
      // parcel.
      data.setClassLoader(ViewUsbConnectionInfo.class.getClassLoader());
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      ViewUsbConnectionInfo info = (ViewUsbConnectionInfo) data.getParcelable("EXTRA_VIEW_USB_CONNECTION_INFO");

      // Registered before connectUSB so that any callback for this id from that call onward finds
      // the messenger.
      clientMessengers.put(itemId, message.replyTo);

      usb.connectUSB(itemId, info.host, info.port, info.ticket, info.thumbprint, info.options);
   }

   private void handleDisconnectUsb(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      // Frees either slot this item held, so a disconnected item cannot keep other items from
      // claiming.
      if (TextUtils.equals(firstItemId, itemId)) {
         firstItemId = null;
      }
      if (TextUtils.equals(secondItemId, itemId)) {
         secondItemId = null;
      }
      usb.disconnectUSB(itemId);
   }

   private void handleGetDevices(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      ViewUsbEnumData[] devices = usb.getDevices(itemId);

      // A null result becomes an empty array, so the what 8 reply always carries a device array.
      if (devices == null) {
         devices = new ViewUsbEnumData[0];
      }

      Message replyMessage = new Message();
      replyMessage.what = 8;

      Bundle replyData = new Bundle();
      replyData.putParcelableArray("EXTRA_USB_DEVICES", devices);
      replyMessage.setData(replyData);

      sendToClient(itemId, replyMessage);
   }

   private void handleFirstClaim(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      Message replyMessage = new Message();
      // isEmpty treats both null and empty as free. Example: A claims and gets 12. B then gets 13
      // until A releases or disconnects. A claiming again also gets 13, because the slot is not
      // empty.
      if (TextUtils.isEmpty(firstItemId)) {
         // slot is free
         firstItemId = itemId;
         replyMessage.what = 12;
      } else {
         // no available slot
         replyMessage.what = 13;
      }
      sendToClient(itemId, replyMessage);
   }

   private void handleFirstRelease(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      // Only the holder can release; a release from any other id is ignored.
      if (TextUtils.equals(firstItemId, itemId)) {
         firstItemId = null;
      }
   }
   private void handleSecondClaim(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      Message replyMessage = new Message();
      // Follows the same rules as handleFirstClaim, with replies 16 and 17.
      if (TextUtils.isEmpty(secondItemId)) {
         // slot is free
         secondItemId = itemId;
         replyMessage.what = 16;
      } else {
         // no available slot
         replyMessage.what = 17;
      }
      sendToClient(itemId, replyMessage);
   }

   private void handleSecondRelease(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      if (TextUtils.equals(secondItemId, itemId)) {
         secondItemId = null;
      }
   }

   private void handleConnectDevice(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      // A missing device id reads as 0.
      long deviceId = data.getLong("EXTRA_DEVICE_ID", 0);

      usb.connectDevice(itemId, deviceId);
   }

   private void handleDisconnectDevice(Message message) {
      Bundle data = message.getData();
      String itemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
      long deviceId = data.getLong("EXTRA_DEVICE_ID", 0);
      usb.disconnectDevice(itemId, deviceId);
   }
}
