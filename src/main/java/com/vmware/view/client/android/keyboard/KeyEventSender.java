package com.vmware.view.client.android.keyboard;

import android.os.Process;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.Native;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * Sends one batch of packets at a time on its own thread. The semaphore gets one permit for each
 * batch that submit hands over, plus one from shutdown.
 */
public class KeyEventSender extends Thread {

   private boolean                      busy           = false;
   private boolean                      stopped        = false;
   private Vector<VDPKeyboardPacket>    currentPackets;
   private Queue<Vector<VDPKeyboardPacket>>   pending = new LinkedList<>();
   private Semaphore                       semaphore  = new Semaphore(0);

   public void shutdown() {
      stopped = true;
      semaphore.release();
   }

   /*
    * While a batch is being sent, the given packets are added to the
    * pending pool. Otherwise the given packets (or, if null, the next
    * pending batch) become currentPackets and the semaphore is released.
    * Both run() of this class and the input handler call this method.
    */
   public synchronized void submit(Vector<VDPKeyboardPacket> vdpPkts) {
      // Only one batch is in flight at a time. Later batches wait in FIFO order, so press and
      // release sequences keep their order.
      if (busy) {
         if (vdpPkts != null) {
            pending.add(vdpPkts);
         }
         return;
      }
      if (vdpPkts == null) {
         if (pending.isEmpty()) {
            return;
         }
         vdpPkts = pending.poll();
      }
      currentPackets = vdpPkts;
      busy = true;

      semaphore.release();
   }

   public void run() {
      // The sender runs at background priority.
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      while (true) {
         try {
            semaphore.acquire();
            // The permit from shutdown wakes acquire, and the stop check runs before
            // currentPackets is read.
            if (stopped) {
               return;
            }

            int len = currentPackets.size();
            // An empty batch, such as one from typeText with an empty string, goes to
            // sendKeyboardEvents.
            if (len == 1) {
               VDPKeyboardPacket p = currentPackets.get(0);
               Native.getInstance().sendKeyEvent(p.mCode, p.isDown, (1 == p.mType));

               // Insert a short delay after a simple 0x2a key packet.
               if ((p.mType == 0)
                     && (p.mCode == 0x2a)) {
                  Thread.sleep(10);
               }
            } else {
               Native.getInstance().sendKeyboardEvents(currentPackets);
            }

            // Clearing busy and calling submit(null) hands over the next pending batch, or leaves
            // the thread waiting when none is queued.
            busy = false;
            submit(null);

         } catch (InterruptedException e) {
            Logger.debug("KeyboardManager", "got interrupt exception for sending key event");
         }
      }
   }
}
