package com.vmware.view.client.android;

import android.os.Handler;

/**
 * A one-shot alarm run on the Handler of the thread that built it. Setting it again while a post
 * is pending replaces that post, and run() reposts itself if it fires early.
 */
public class DelayedAlarm implements Runnable {

   public interface AlarmListener {

      void onAlarm(DelayedAlarm alarm);
   }

   private long alarmTime;

   private boolean active = false;

   private boolean scheduled;

   private Handler handler = new Handler();

   private AlarmListener listener;

   public DelayedAlarm()
   {
   }

   public boolean isActive()
   {
      return active;
   }

   public void cancel()
   {
      // Zero marks the alarm as cancelled. The queued post stays and then does nothing.
      alarmTime = 0;
      active = false;
   }

   public void setAlarm(long delayMillis)
   {
      long now = System.currentTimeMillis();
      active = true;
      alarmTime = now + delayMillis;
      // At most one post is ever outstanding.
      if (scheduled) {
         handler.removeCallbacks(this);
      }
      handler.postDelayed(this, alarmTime - now);
      scheduled = true;
   }

   public void setListener(AlarmListener listener)
   {
      this.listener = listener;
   }

   @Override
   public void run()
   {
      scheduled = false;

      if (alarmTime != 0) {
         synchronized (this) {
            long now = System.currentTimeMillis();
            // The alarm was moved later, so run again after the remaining time.
            if (alarmTime > now) {
               handler.postDelayed(this, Math.max(0, alarmTime - now));
               scheduled = true;
            } else {
               active = false;
               if (listener != null) {
                  listener.onAlarm(this);
               }
            }
         }
      }
   }
}
