/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread
 * started by the constructor. stop sets a flag and enqueues an empty task to wake a thread blocked
 * in take. The thread then exits without running that task or anything still queued.
 */
package app.task;

import com.vmware.view.client.android.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class WorkQueue {

  private static String TAG = "WorkQueue";
  private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
  private boolean stopped = false;

  public WorkQueue() {
    new Thread() {
      public void run() {
        while (true) {
          Runnable runnable = null;
          try {
            runnable = queue.take();
          } catch (InterruptedException e) {
            Logger.debug(TAG, "Got exception when take runnable");
            // An interrupt does not end the loop; only the stop flag does.
            continue;
          }
          // The flag is checked after each take, so a task taken after stop never runs.
          if (stopped)
            break;

          runnable.run();
        }
      }
    }.start();
  }

  public void enqueue(Runnable runnable) {
    try {
      queue.put(runnable);
    } catch (InterruptedException e) {
      Logger.debug(TAG, "Got exception when put runnable");
    }
  }

  public void stop() {
    stopped = true;
    // Wakes the worker thread so that it sees the stop flag
    enqueue(new Runnable() {
      public void run() {
      }
    });
  }

  public int pendingCount() {
    return queue.size();
  }
}
