/*
 * Bound service that sits between several in-process USB clients, each known by a string tag, and
 * tells them about device attach, detach and claim changes. Clients send message codes 1 to 4
 * (register, unregister, claim, unclaim) through the Messenger returned by onBind. The service
 * replies through each client's replyTo Messenger. The clients map holds every client's Messenger
 * and the devices it has claimed. Claim and unclaim changes are sent to every other client, and a
 * client that unregisters has its claimed devices announced to the rest as unclaimed. System
 * attach and detach broadcasts are forwarded to all clients as codes 3 and 4.
 */
package com.vmware.view.client.android.usb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.vmware.view.client.android.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UsbArbitrator extends Service {

   /**
    * Incoming client requests arrive on this Handler. Its no-argument constructor binds it to the
    * looper of the thread that creates the service.
    */
   private Messenger messenger = new Messenger(new IncomingHandler());
   /**
    * Keyed by client tag, so registering a tag twice replaces the earlier entry and its claim
    * list.
    */
   private HashMap<String, ClientInfo> clients = new HashMap<String, ClientInfo>();

   /**
    * Forwards system attach and detach broadcasts to all registered clients as event codes 3 and
    * 4.
    */
   BroadcastReceiver usbReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Logger.debug(UsbArbitrator.TAG, "received an intent " + action);
         if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // device attached event
            broadcastDeviceEvent(clients.values(), 3,
                                 device);
         } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // device detached event
            broadcastDeviceEvent(clients.values(),
                                 4,
                                 device);
         }
      }
   };

   /**
    * Per-client record holding the reply Messenger and the devices that client has claimed, in
    * claim order.
    */
   private static class ClientInfo {
      public String tag;
      public Messenger messenger;
      public ArrayList<UsbDevice> claimedDevices = new ArrayList<UsbDevice>();

      public ClientInfo(String tag, Messenger messenger) {
         this.tag = tag;
         this.messenger = messenger;
      }
   }

   /**
    * The USB receiver is registered only while a client is bound. RECEIVER_NOT_EXPORTED limits it
    * to broadcasts the system and this app can deliver.
    */
   @Override
   public IBinder onBind(Intent intent) {
      Logger.debug(TAG, "Starting UsbArbitrator...");
      IntentFilter filter = new IntentFilter();
      filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
      return messenger.getBinder();
   }

   @Override
   public boolean onUnbind(Intent intent) {
      Logger.debug(TAG, "Stopping UsbArbitrator...");
      unregisterReceiver(usbReceiver);
      // Returning false means onRebind is not called when a client binds again; onBind runs and
      // registers the receiver again.
      return false;
   }

   private static final String TAG = "UsbArbitrator";

   class IncomingHandler extends Handler {
      @Override
      public void handleMessage(Message msg) {
         // Unknown codes fall through without any reply.
         switch (msg.what) {
            case 1: // register
               handleRegister(msg);
               break;
            case 2: // unregister
               handleUnregister(msg);
               break;
            case 3: // claim device
               handleClaim(msg);
               break;
            case 4: // unclaim device
               handleUnclaim(msg);
               break;
         }
      }
   }

   /**
    * Send an event of one USB device to a collection of clients
    */
   private void broadcastDeviceEvent(Collection<ClientInfo> receivers, int eventType,
                                        UsbDevice device) {
      // One bundle and one Message are built and the same Message is handed to every receiver.
      Bundle msgData = new Bundle();
      msgData.putParcelable("extra_usb_device", device);

      Message msg = createMessage(eventType, msgData);

      for (ClientInfo receiver : receivers) {
         sendToClient(receiver, msg);
      }
   }

   private Message createMessage(int msgType, Bundle data) {
      Message msg = new Message();
      msg.what = msgType;
      msg.setData(data);
      return msg;
   }

   /**
    * Snapshot of the currently attached devices. The order comes from the HashMap and is not
    * defined.
    */
   private ArrayList<UsbDevice> listAttachedDevices(Context context) {
      HashMap<String, UsbDevice> deviceMap = UsbManagerWrapper.getInstance(context).getDeviceList();
      ArrayList<UsbDevice> deviceList = new ArrayList<UsbDevice>();
      deviceList.addAll(deviceMap.values());
      return deviceList;
   }

   private void handleClaim(Message msg) {
      Bundle data = msg.getData();
      String tag = data.getString("extra_client_tag");
      UsbDevice device = data.getParcelable("extra_usb_device");
      Logger.debug(TAG, String.format("Client %s has claimed device [%s]", tag, device));

      // update client claim status
      ClientInfo claimerData = clients.get(tag);
      // Records the claim under the sender's tag so that later registrants and the unregister path
      // can report it.
      claimerData.claimedDevices.add(device);

      // A single registered client is the claimer itself, so there is nobody else to tell.
      if (clients.size() <= 1) {
         return;
      }

      // broadcast the fact
      Map<String, ClientInfo> recipients = new HashMap<String, ClientInfo>(clients);
      // The map is copied before the claimer is removed, so the claimer is left out of the
      // broadcast without changing clients.
      recipients.remove(tag);
      broadcastDeviceEvent(recipients.values(), 5, device);
   }

   private void handleRegister(Message msg) {
      String clientTag = msg.getData().getString("extra_client_tag");
      Logger.debug(TAG, String.format("Client %s is registered on UsbArbitrator", clientTag));

      // The reply Messenger supplied by the client becomes its channel for all later events.
      Messenger messenger = msg.replyTo;
      ClientInfo newClient = new ClientInfo(clientTag, messenger);
      clients.put(clientTag, newClient);

      // create a device list from USB subsystem
      ArrayList<UsbDevice> devices = listAttachedDevices(this);
      // With nothing attached, both the initial list and the report of other clients' claims are
      // skipped.
      if (devices.size() == 0) {
         // return right away
         return;
      }

      // send the attached devices to the new registered client
      sendInitialDevices(newClient, devices);

      // send to the new registered client devices that other clients have claimed
      Map<String, ClientInfo> recipients = new HashMap<String, ClientInfo>(clients);
      // The new client hears code 5 for each other client's claimed devices. A client with no
      // claims still produces one message carrying an empty list.
      recipients.remove(newClient.tag);
      for (ClientInfo claimer : recipients.values()) {
         sendDevices(newClient, claimer.claimedDevices, 5);
      }
   }

   private void handleUnclaim(Message msg) {
      Bundle data = msg.getData();
      String tag = data.getString("extra_client_tag");
      UsbDevice unclaimingDevice = data.getParcelable("extra_usb_device");
      Logger.debug(TAG, String.format("Client %s has unclaimed device [%s]", tag, unclaimingDevice));

      // update unclaimed states of this device
      ClientInfo unclaimer = clients.get(tag);
      // ArrayList.remove(Object) drops the first equal UsbDevice and does nothing if it is absent;
      // the broadcast below is sent either way.
      unclaimer.claimedDevices.remove(unclaimingDevice);

      if (clients.size() <= 1) {
         return;
      }

      // broadcast the fact that the device has been unclaimed
      Map<String, ClientInfo> recipients = new HashMap<String, ClientInfo>(clients);
      // The unclaimer is left out of its own unclaim event, which goes out as code 6.
      recipients.remove(tag);
      broadcastDeviceEvent(recipients.values(),
                           6, unclaimingDevice);
   }

   private void handleUnregister(Message msg) {
      String tag = msg.getData().getString("extra_client_tag");
      Logger.debug(TAG, String.format("Client %s is unregistered from UsbArbitrator", tag));
      // Removing the client first means the loop below reaches only the clients that remain.
      ClientInfo unregisteredClient = clients.remove(tag);

      // broadcast USB unclaimed event to other clients
      for (ClientInfo client : clients.values()) {
         // Each remaining client gets code 6 for every device the departed client held, as if each
         // device had been unclaimed one by one.
         sendDevices(client, unregisteredClient.claimedDevices,
                     6);
      }

   }

   /**
    * Send device event in batches of at most ten devices.
    */
   private void sendDevices(ClientInfo client, ArrayList<UsbDevice> devices, int msgType) {
      final int DEVICES_PER_BATCH = 10;
      int size = devices.size();

      // Lists of ten or fewer, including empty ones, go out in one message that carries the
      // caller's list itself.
      if (size <= DEVICES_PER_BATCH) {
         Bundle msgData = new Bundle();
         msgData.putParcelableArrayList("extra_usb_devices", devices);
         sendToClient(client, createMessage(msgType, msgData));
      } else {
         // Larger lists are copied in slices of ten. Example: 25 devices go out as [0,10), [10,20)
         // and [20,25).
         for (int i = 0; i < size; i += DEVICES_PER_BATCH) {
            // chop the list into pieces
            int upperBound = (i + DEVICES_PER_BATCH) > size ? size : (i + DEVICES_PER_BATCH);
            ArrayList<UsbDevice> chunk = new ArrayList<UsbDevice>(devices.subList(i,
                  upperBound));

            // send the array of parcelables
            Bundle msgData = new Bundle();
            msgData.putParcelableArrayList("extra_usb_devices", chunk);
            sendToClient(client, createMessage(msgType, msgData));
         }
      }
   }

   private void sendInitialDevices(ClientInfo client, ArrayList<UsbDevice> devices) {
      final int MAX_DEVICES_ALLOWED = 10;
      // The first ten devices go out under code 1 and the rest under code 2, which sendDevices may
      // split further. Example: 23 devices give one code 1 message with 10 and code 2 messages
      // with 10 and 3.
      if (devices.size() <= MAX_DEVICES_ALLOWED) {
         sendDevices(client, devices, 1);
      } else {
         // split device list into two parts
         sendDevices(client, new ArrayList<UsbDevice>(devices.subList(0, MAX_DEVICES_ALLOWED)),
                     1);
         sendDevices(client, new ArrayList<UsbDevice>(
                        devices.subList(MAX_DEVICES_ALLOWED, devices.size())),
                     2);
      }
   }

   /**
    * Returns false and logs if the client's Messenger throws RemoteException; other clients are
    * still sent to by the calling loops.
    */
   private boolean sendToClient(ClientInfo client, Message msg) {
      boolean success = false;
      try {
         client.messenger.send(msg);
         success = true;
      } catch (RemoteException e) {
         Logger.warnWithThrowable(TAG, "Exception when sending USB event", e);
      }
      return success;
   }
}
