/*
 * Answers Ping requests from Chrome on a background thread for as long as the receiver stays
 * enabled. Each pass scans the receiver's shared message list under the receiver's monitor, counts
 * and removes every Ping, and then sends one Pong per Ping outside that monitor. It then waits on
 * the receiver's monitor for more messages. Other threads can call blockUntilAfterFirstExchange to
 * block until the first Pong has gone out or the loop has ended; a lock, a condition and the
 * shouldContinueToWait flag coordinate this.
 */
package com.galrinex.android.pcsclite.client.chrome;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.message.ChromeMessage;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPing;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponsePong;

import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class PongThread extends Thread
{
  protected static final String ObjName = "PongThread::";
  protected static final String TAG = "galriNex";

  /**
   * Set once from nanoTime when the class initialises, so every Pong from this process carries the
   * same value, which the log calls the Android app instance.
   */
  protected static final long   channelID = System.nanoTime();

  protected ChromeBroadcastReceiver  receiver;
  protected Context                  context;
  protected Condition                condition;
  protected Lock                     lock;
  /**
   * Starts true and only ever turns false, in ensureFirstResponseIsFlagged; waiters read it under
   * lock.
   */
  protected boolean                  shouldContinueToWait;

  public PongThread( Context context, ChromeBroadcastReceiver receiver )
  {
    super( "PongThread" );

    this.receiver          = receiver;
    this.context           = context;
    this.shouldContinueToWait = true;

    lock                   = new ReentrantLock();
    condition              = lock.newCondition();
  }

  /**
   * The loop re-checks the flag after each wakeup, so a spurious wakeup cannot return early, and
   * interrupts do not end the wait.
   */
  public void blockUntilAfterFirstExchange()
  {
    lock.lock();
    while( shouldContinueToWait )
      condition.awaitUninterruptibly();
    lock.unlock();
  }

  @Override
  public void run()
  {
    while( receiver.isStillEnabled() ) {
      // Are we receiving any Pings?
      int countOfPingRequestsFound = 0;
      // receivedMessages is shared with other readers such as ChromeRequestPcsc, which iterate and
      // remove under this same monitor.
      synchronized( receiver ) {
        // Count and consume every Ping among the received messages.
        Iterator< Intent > intents = receiver.receivedMessages.iterator();
        while( intents.hasNext() ) {
          try {
            // A message lacking extras or this extra throws NullPointerException, which is caught
            // below; such messages and all non-Ping messages stay in the list for other consumers.
            JSONObject arcResponse
              = new JSONObject(
                  intents.next().getExtras().getCharSequence( "org.chromium.arc.Request" )
                                .toString() );
            if (ChromeRequestPing.foundIn( arcResponse )) {
              countOfPingRequestsFound++;
              if (ChromeMessage.messageLoggingEnabled())
                Log.d( TAG,
                       String.format( "Received new Ping (%d total)",
                                      countOfPingRequestsFound ));
              intents.remove();
            }
          } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
          }
        }
      }
      // If we were pinged, immediately return the matching Pong message.
      if (countOfPingRequestsFound > 0)
        try {
          // One Pong object is reused and sent once per counted Ping; for example, three Pings
          // found in one scan give three sends.
          ChromeResponsePong pong = new ChromeResponsePong( channelID );
          while (countOfPingRequestsFound-- > 0) {
            if (ChromeResponsePong.messageLoggingEnabled())
              Log.d( TAG,
                     String.format( "Returning a Response Pong " +
                                    "(Android app instance %d)...",
                                    channelID ));
            pong.send( context );
            // Releases any thread in blockUntilAfterFirstExchange once the first Pong has been
            // sent.
            ensureFirstResponseIsFlagged();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      // Then wait for more messages to be received.
      synchronized( receiver ) {
        try {
          // The monitor was released while Pongs were sent, so a Ping that arrived and was
          // notified in that gap would otherwise be missed by a plain wait.
          if( !pingPending() )
            receiver.wait();
        } catch (InterruptedException e) { e.printStackTrace(); }
      }
    }
    // Releases waiters even if no Ping ever arrived before the receiver was disabled.
    ensureFirstResponseIsFlagged();
  }

  /* ****************************************************************************
   *
   * Helpers
   *
   */

  private long msTime() { return System.nanoTime() / 1000000L; }

  // Caller must hold the receiver's monitor.
  private boolean pingPending()
  {
    // Each message is parsed again; the method returns on the first Ping found and leaves the list
    // unchanged.
    for( Intent intent : receiver.receivedMessages ) {
      try {
        if (ChromeRequestPing.foundIn(
              new JSONObject( intent.getExtras().getCharSequence( "org.chromium.arc.Request" )
                                    .toString() )))
          return true;
      } catch (JSONException | NullPointerException e) {
        // Already logged by the scan in run.
      }
    }
    return false;
  }

  private void ensureFirstResponseIsFlagged()
  {
    // After the first call the flag is false, so later calls do nothing.
    if( shouldContinueToWait ) {
      lock.lock();
      shouldContinueToWait = false;
      // signal wakes at most one thread blocked in blockUntilAfterFirstExchange.
      condition.signal();
      lock.unlock();
    }
  }

}
