/*
 * Keeps a per-client view of the USB devices shared through the UsbArbitrator service, and opens
 * or closes them for this client. The constructor binds to the service, and onServiceConnected
 * then registers the tag with a reply messenger. The service pushes device lists and events, which
 * ClientHandler routes to handlers; these update attachedDevices and claimedInterfaces before
 * calling the listener. openDevice and closeDevice check that same state, claim or release
 * interfaces locally, then report the change back through sendMessage. unregister ends the
 * session.
 */
package com.vmware.view.client.android.usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.vmware.view.client.android.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbArbitratorClient {
   private Context context;
   private String clientTag;
   private UsbClientCallback listener;
   private Messenger arbitratorMessenger;
   /**
    * Created with the object, so ClientHandler attaches to the looper of the constructing thread.
    * Incoming service messages, and the state changes they make, run on that thread.
    */
   private Messenger clientMessenger = new Messenger(new ClientHandler());
   /**
    * Devices this client may use. openDevice, closeDevice and reclaimInterfaces reject any device
    * not in it, and membership uses UsbDevice.equals.
    */
   private List<UsbDevice> attachedDevices = new ArrayList<UsbDevice>();
   /**
    * Interfaces claimed by openDevice, per device. An entry is removed on closeDevice or on a
    * detach event.
    */
   private Map<UsbDevice, List<UsbInterface>> claimedInterfaces = new HashMap<UsbDevice, List<UsbInterface>>();

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // Saved before registering so that later sendMessage calls can reach the service.
         arbitratorMessenger = new Messenger(iBinder);
         Message message = new Message();
         Bundle bundle = new Bundle();
         bundle.putString("extra_client_tag", clientTag);
         // Registration: replyTo hands the service clientMessenger, which is how the what 1 to 6
         // events handled below arrive.
         message.what = 1;
         message.replyTo = clientMessenger;
         message.setData(bundle);
         try {
            arbitratorMessenger.send(message);
         } catch (RemoteException e) {
            Logger.errorWithThrowable("UsbDeviceManager", "Error when register client to UsbArbitrator", e);
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
      }
   };

   /**
    * Dispatches the service's what codes to the handle methods. Unknown codes are ignored.
    */
   class ClientHandler extends Handler {
      @Override
      public void handleMessage(Message message) {
         switch (message.what) {
            case 1:
               handleInitialDevices(message);
               break;
            case 2:
               handleInitialDevicesContinued(message);
               break;
            case 3:
               handleDeviceAttached(message);
               break;
            case 4:
               handleDeviceDetached(message);
               break;
            case 5:
               handleDeviceClaimed(message);
               break;
            case 6:
               handleDeviceUnclaimed(message);
               break;
         }
      }
   }

   public interface UsbClientCallback {
      void onInitialDevices(List<UsbDevice> attachedDevices);

      void onInitialDevicesContinued(List<UsbDevice> attachedDevices);

      void onDeviceAttached(UsbDevice usbDevice);

      void onDeviceDetached(UsbDevice usbDevice);

      void onDeviceClaimed(UsbDevice usbDevice);

      void onDeviceUnclaimed(UsbDevice usbDevice);
   }

   /**
    * Binding is asynchronous, so arbitratorMessenger stays null until onServiceConnected runs.
    * BIND_AUTO_CREATE starts the service if it is not already running.
    */
   public UsbArbitratorClient(Context context, String clientTag, UsbClientCallback listener) {
      this.context = context;
      this.clientTag = clientTag;
      this.listener = listener;
      Intent intent = new Intent(context, UsbArbitrator.class);
      context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
   }

   private void handleInitialDevices(Message message) {
      // Clearing makes this message the start of a fresh list, and later what 2 messages append to
      // it. Example: 3 devices here and 2 in a continuation leave 5 in attachedDevices.
      attachedDevices.clear();
      Bundle bundle = message.getData();
      List<UsbDevice> usbDevices =
              bundle.getParcelableArrayList("extra_usb_devices");
      Logger.debug("UsbDeviceManager", String.format("Client [%s] receive initial USB devices " +
              "list from UsbArbitrator, count = [%d]", clientTag, usbDevices.size()));
      for (int i = 0; i < usbDevices.size(); i++) {
         attachedDevices.add(usbDevices.get(i));
      }
      // The listener gets only this message's devices, not the accumulated list; the same holds
      // for the continuation.
      listener.onInitialDevices(usbDevices);
   }

   private void handleInitialDevicesContinued(Message message) {
      Bundle bundle = message.getData();
      List<UsbDevice> usbDevices =
              bundle.getParcelableArrayList("extra_usb_devices");
      Logger.debug("UsbDeviceManager", String.format("Client [%s] receive initial USB devices " +
              "list(continue) from UsbArbitrator, count = [%d]", clientTag, usbDevices.size()));
      for (int i = 0; i < usbDevices.size(); i++) {
         attachedDevices.add(usbDevices.get(i));
      }
      listener.onInitialDevicesContinued(usbDevices);
   }

   private void handleDeviceAttached(Message message) {
      Bundle bundle = message.getData();
      UsbDevice usbDevice = bundle.getParcelable("extra_usb_device");
      Logger.debug("UsbDeviceManager", String.format("Client [%s] receive USB device attached event " +
              "from UsbArbitrator: %s", clientTag, usbDevice));
      attachedDevices.add(usbDevice);
      listener.onDeviceAttached(usbDevice);
   }

   private void handleDeviceDetached(Message message) {
      Bundle bundle = message.getData();
      UsbDevice usbDevice = bundle.getParcelable("extra_usb_device");
      Logger.debug("UsbDeviceManager", String.format("Client [%s] receive USB device detached event " +
              "from UsbArbitrator: %s", clientTag, usbDevice));
      // Drops the claimed-interface entry so a later openDevice starts fresh. No connection is
      // touched here.
      claimedInterfaces.remove(usbDevice);
      attachedDevices.remove(usbDevice);
      listener.onDeviceDetached(usbDevice);
   }

   private void handleDeviceClaimed(Message message) {
      Bundle bundle = message.getData();
      // Claim events carry either a list under extra_usb_devices or one device under
      // extra_usb_device, and the listener is called once per device either way. Neither branch
      // changes attachedDevices or claimedInterfaces.
      if (bundle.containsKey("extra_usb_devices")) {
         List<UsbDevice> usbDevices = bundle.getParcelableArrayList("extra_usb_devices");
         for (int i = 0; i < usbDevices.size(); ++i) {
            UsbDevice usbDevice = usbDevices.get(i);

            Logger.debug("UsbDeviceManager", String.format("Client [%s] receive USB device claimed event " +
                    "from UsbArbitrator: %s", clientTag, usbDevice));
            listener.onDeviceClaimed(usbDevice);
         }
      } else {
         UsbDevice usbDevice = bundle.getParcelable("extra_usb_device");
         Logger.debug("UsbDeviceManager", String.format("Client [%s] receive USB device claimed event " +
                 "from UsbArbitrator: %s", clientTag, usbDevice));
         listener.onDeviceClaimed(usbDevice);
      }
   }

   private void handleDeviceUnclaimed(Message message) {
      Bundle bundle = message.getData();
      // Takes the same two payload forms as handleDeviceClaimed, and likewise leaves local state
      // unchanged.
      if (bundle.containsKey("extra_usb_devices")) {
         List<UsbDevice> usbDevices = bundle.getParcelableArrayList("extra_usb_devices");
         for (int i = 0; i < usbDevices.size(); ++i) {
            UsbDevice usbDevice = usbDevices.get(i);

            Logger.debug("UsbDeviceManager", String.format("Client [%s] receive USB device unclaimed event " +
                    "from UsbArbitrator: %s", clientTag, usbDevice));
            listener.onDeviceUnclaimed(usbDevice);
         }
      } else {
         UsbDevice usbDevice = bundle.getParcelable("extra_usb_device");
         Logger.debug("UsbDeviceManager", String.format("Client [%s] receive USB device unclaimed event " +
                 "from UsbArbitrator: %s", clientTag, usbDevice));
         listener.onDeviceUnclaimed(usbDevice);
      }
   }

   /**
    * Used for messages whose only payload is the client tag.
    */
   private void sendSimpleMessage(int messageType) {
      Bundle data = new Bundle();
      data.putString("extra_client_tag", clientTag);
      sendMessage(messageType, data);
   }

   private void sendMessage(int messageType, Bundle bundle) {
      Message message = new Message();
      message.what = messageType;
      // Copies the bundle so that adding the tag leaves the caller's bundle unchanged. Every
      // outgoing message thus names this client.
      bundle = new Bundle(bundle);
      bundle.putString("extra_client_tag", clientTag);
      message.setData(bundle);
      try {
         // arbitratorMessenger is assigned in onServiceConnected, and unregister checks it for
         // null before calling here. On a RemoteException the error is logged and the message is
         // lost.
         arbitratorMessenger.send(message);
      } catch (RemoteException e) {
         Logger.errorWithThrowable("UsbDeviceManager", "Error when send message to UsbArbitrator", e);
      }
   }

   /**
    * Returns an open connection with at least one interface claimed, or null. The device must be
    * in attachedDevices and the platform open must succeed. Then each interface is claimed with
    * force set to true, and any that fail are dropped. Example: if 2 of 3 interfaces claim, those
    * 2 are stored and what 3 is sent. If none claim, the connection is closed before null is
    * returned and nothing is sent.
    */
   public UsbDeviceConnection openDevice(UsbDevice usbDevice) {
      if (!attachedDevices.contains(usbDevice)) {
         Logger.warn("UsbDeviceManager", "Trying to connect to a nonexistent USB device: " + usbDevice);
         return null;
      }
      UsbDeviceConnection connection =
              UsbManagerWrapper.getInstance(context).openDevice(usbDevice);
      if (connection == null) {
         Logger.error("UsbDeviceManager", "Error when opening USB device");
         return null;
      }
      List<UsbInterface> interfaces = new ArrayList<UsbInterface>();
      for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
         UsbInterface usbInterface = usbDevice.getInterface(i);
         if (connection.claimInterface(usbInterface, true)) {
            interfaces.add(usbInterface);
         } else {
            Logger.debug("UsbDeviceManager", "Failed to claim USB interface " + usbInterface);
         }
      }
      if (interfaces.size() == 0) {
         Logger.debug("UsbDeviceManager", String.format("No interface can be claimed for device: %s", usbDevice));
         connection.close();
         return null;
      }
      claimedInterfaces.put(usbDevice, interfaces);
      Bundle bundle = new Bundle();
      bundle.putParcelable("extra_usb_device", usbDevice);
      sendMessage(3, bundle);
      return connection;
   }

   /**
    * Releases the interfaces that openDevice recorded, closes the connection and reports what 4.
    * Returns false only when the device is not attached. A missing claimed list is logged, but the
    * close and the report still happen, so the result is true.
    */
   public boolean closeDevice(UsbDevice usbDevice, UsbDeviceConnection connection) {
      if (!attachedDevices.contains(usbDevice)) {
         Logger.warn("UsbDeviceManager", "Trying to disconnect to a nonexistent USB device: " + usbDevice);
         return false;
      }
      List<UsbInterface> interfaces = claimedInterfaces.remove(usbDevice);
      if (interfaces == null) {
         Logger.warn("UsbDeviceManager", String.format("No claimed interface found for device: %s", usbDevice));
      } else {
         for (int i = 0; i < interfaces.size(); i++) {
            UsbInterface usbInterface = interfaces.get(i);
            if (usbInterface != null) {
               connection.releaseInterface(usbInterface);
            }
         }
      }
      connection.close();
      Bundle bundle = new Bundle();
      bundle.putParcelable("extra_usb_device", usbDevice);
      sendMessage(4, bundle);
      return true;
   }

   // Returns true when one of the previously claimed interfaces could not be claimed again.
   public boolean reclaimInterfaces(UsbDevice usbDevice, UsbDeviceConnection deviceConnection) {
      // Both guards return false, the same value as a full reclaim, so an unknown device looks
      // like success to the caller.
      if (!attachedDevices.contains(usbDevice)) {
         return false;
      }
      if (!claimedInterfaces.containsKey(usbDevice)) {
         return false;
      }
      List<UsbInterface> interfaces = claimedInterfaces.get(usbDevice);
      for (int i = 0; i < interfaces.size(); i++) {
         UsbInterface uInt = interfaces.get(i);
         // Unlike openDevice, these claims use force false. The loop stops at the first failure,
         // and later interfaces are not tried.
         boolean success = deviceConnection.claimInterface(uInt, false);
         if (!success) {
            return true;
         }
      }
      return false;
   }

   public void unregister() {
      // If connected, the leave message (what 2) is sent while still bound, before unbinding.
      if (arbitratorMessenger != null) {
         sendSimpleMessage(2);
      }
      // unbindService runs even when the service never connected.
      context.unbindService(serviceConnection);
   }
}
