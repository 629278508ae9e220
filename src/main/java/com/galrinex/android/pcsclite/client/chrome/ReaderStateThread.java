package com.galrinex.android.pcsclite.client.chrome;

import android.app.Activity;
import android.util.Log;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.PcscFunctions;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;

import java.util.ArrayList;

/**
 * Watches PC/SC reader states and reports readers becoming available or unavailable to the
 * callback until the receiver is no longer enabled.
 */
public class ReaderStateThread extends Thread
{

  /* ****************************************************************************
   *
   * Constants
   *
   */

  private static final String  TAG                         = "galriNex";
  private static final String  ObjName                     = "ReaderStateThread::";

  /**
   * As a Java literal this is the PC/SC name \\?PnP?\Notification.
   */
  private static final String  SPECIAL_PURPOSE_READER_NAME = "\\\\?PnP?\\Notification";

  /* ****************************************************************************
   *
   * Fields
   *
   */

  protected PcscReaderCallback       callback;
  protected ChromeBroadcastReceiver  receiver;
  protected PcscFunctions       pcsc;
  protected Activity                 activity;

  /* ****************************************************************************
   *
   * Constructor
   *
   */

  public ReaderStateThread( final Activity activity,
                            final ChromeBroadcastReceiver receiver,
                            final PcscFunctions pcsc,
                            final PcscReaderCallback callback )
  {
    super( "ReaderStateThread" );

    this.callback = callback;
    this.receiver = receiver;
    this.activity = activity;
    this.pcsc     = pcsc;
  }

  /* ****************************************************************************
   *
   * New Thread
   *
   */

  public void run()
  {
    // Until _any_ reader changes state, block this worker thread.
    LPDWORD hContext = new LPDWORD();
    // If no context can be established, the thread ends without calling the callback.
    int rc = pcsc.SCardEstablishContext( 2, hContext );
    if( rc != 0 )
      Log.w( TAG, ObjName + "run "
                  + String.format( "SCardEstablishContext failed with 0x%08x", rc ));
    else {
      SCARD_READERSTATE[] readers = null;
      // Each pass re-enumerates the readers. The previous array is passed in so known readers keep
      // their current state and are not reported again.
      while( receiver.isStillEnabled() ) {
        SCARD_READERSTATE[] newReaders = getReaderStates( hContext.dwValue, readers );
        if( newReaders == null ) {
          Log.d( TAG, ObjName + "run getReaderStates returned null" );
          break;
        }
        // Keep monitoring this reader list until it has to be re-enumerated.
        boolean eventIsValid;
        readers = newReaders;
        do {
          eventIsValid = true;
          // Only _some_ reader states will have been changed...
          for( final SCARD_READERSTATE readerState : readers ) {
            // 2 is SCARD_STATE_CHANGED, so readers without that bit are skipped.
            if( (readerState.dwEventState & 2) != 0 ) {
              // A change of the special purpose reader means the reader list changed.
              if( readerState.szReader.equals( SPECIAL_PURPOSE_READER_NAME ) ) {
                eventIsValid = false;
                continue;
              }
              // A current state of 0 marks a reader first added by getReaderStates. Such a reader
              // is always reported, either attached or detached.
              boolean existedInLastStateCall       = readerState.dwCurrentState != 0;
              // 0x20c combines SCARD_STATE_UNKNOWN, SCARD_STATE_UNAVAILABLE and SCARD_STATE_MUTE.
              boolean unavailableInLatestStateCall = (readerState.dwEventState & 0x20c) != 0;
              // Skip known readers whose availability has not changed.
              if( existedInLastStateCall && (((readerState.dwCurrentState & 0x20c) != 0) == unavailableInLatestStateCall) ) {
                readerState.dwCurrentState = readerState.dwEventState & ~2;
                continue;
              }
              // Clearing eventIsValid ends the do-while after this pass, once every remaining
              // reader has been handled.
              if( unavailableInLatestStateCall ) {
                Log.d( TAG, ObjName + "run "
                            + String.format( "reader \"%s\" became unavailable",
                                             readerState.szReader ));
                // Re-enumerate the readers once one has become unavailable.
                eventIsValid = false;
              }
              // Notify an event callback to handle the reader's new state,
              // on the activity's UI thread if there is an activity.
              if( activity != null )
                activity.runOnUiThread(
                  new RunCallbackOnUIThread( readerState.szReader,
                                             "USB",
                                             !unavailableInLatestStateCall )
                   );
              else {
                // With no activity, the callback runs directly on this worker thread.
                InterfaceDescription interfaceDescription
                  = new InterfaceDescription( readerState.szReader,
                                              "USB",
                                              false, false );
                if( unavailableInLatestStateCall )
                  callback.readerDetached( interfaceDescription );
                else
                  callback.readerAttached( interfaceDescription, null );
              }
            }
            // Sanitize the new state
            readerState.dwCurrentState = readerState.dwEventState & ~2;
          }
        } while( eventIsValid && pcsc.SCardGetStatusChange( hContext.dwValue, -1, readers ) == 0 );
      }
      // Reached whichever way the loop ends, including when getReaderStates returns null.
      pcsc.SCardReleaseContext( hContext.dwValue );
    }
  }

  /* ****************************************************************************
   *
   * Private methods
   *
   */

  /*
   * getReaderStates() -- gets a list of attached readers and their
   * states.
   *
   * There is also a special-purpose 'reader' named "\\\\?PnP?\\Notification".
   * Its state changes when the list of readers on the system changes.
   *
   * This method returns an array with the state of the special-purpose
   * 'reader', followed by those of any attached smart card readers.
   * States of readers already known from priorReaders are reused.
   */
  private SCARD_READERSTATE[] getReaderStates( int hContext, SCARD_READERSTATE[] states )
  {
    BYTE_ARRAY mszReaders = new BYTE_ARRAY();
    int rc;
    // While no reader is listed, this blocks on the notification reader until the reader list
    // changes, then lists again. It leaves the loop with an empty list only if that wait fails.
    do {
      rc = pcsc.SCardListReaders( hContext, mszReaders, null );
      // 0x8010002E is SCARD_E_NO_READERS_AVAILABLE.
      if( rc != 0
          && rc != -2146435026
        ) {
        Log.w( TAG, ObjName + "getReaderStates "
                     + String.format( "SCardListReaders failed with 0x%08x", rc ));
        return null;
      }
      // A non-empty multi-string means at least one reader is attached.
      if( mszReaders.bytes.length > 0 )
        break;
      // No readers, we'll treat that as means to just give us the special
      // purpose reader...
      SCARD_READERSTATE[] rgReaderStates = {
        new SCARD_READERSTATE()
      };
      rgReaderStates[ 0 ].szReader = SPECIAL_PURPOSE_READER_NAME;
      // Block until the special purpose reader's state changes.
      rc = pcsc.SCardGetStatusChange( hContext, -1, rgReaderStates );
    } while( rc == 0 );

    // Still empty here only when SCardGetStatusChange returned an error.
    if( mszReaders.bytes.length == 0 ) {
      Log.w( TAG, ObjName + "getReaderStates "
                   + String.format( "SCardGetStatusChange failed with 0x%08x", rc ));
      return null;
    }
    // Get the states of any available readers.
    ArrayList< Integer > readerNameLastCharacterIndexes = new ArrayList< Integer >();
    // Each name ends with a NUL, and the last byte closes the list. For "A\0BC\0\0" (6 bytes), the
    // NULs at 1 and 4 give the names "A" and "BC".
    for( int i = 0, j = mszReaders.bytes.length - 1; i < j; i++ )
      if( mszReaders.bytes[ i ] == 0 )
        readerNameLastCharacterIndexes.add( i );
    int readerCount = readerNameLastCharacterIndexes.size();
    SCARD_READERSTATE[] rgReaderStates = new SCARD_READERSTATE[ readerCount + 1 ];
    // The zeroeth element of rgReaderStates[] is the special purpose reader.
    rgReaderStates[ 0 ] = new SCARD_READERSTATE();
    rgReaderStates[ 0 ].szReader = SPECIAL_PURPOSE_READER_NAME;
    // Set _reader[].szReader in reader state array elements [1..readerCount]
    int startingIndex = 0;
    for( int readerIndex = 0, stateIndex = 1;
         readerIndex < readerCount;
         stateIndex++, readerIndex++ )
    {
      int endingIndex = readerNameLastCharacterIndexes.get( readerIndex );
      String uniquelyNamedReaderForDevice = new String( mszReaders.bytes, startingIndex, endingIndex - startingIndex );
      startingIndex = endingIndex + 1;
      // Reusing the earlier object keeps its dwCurrentState. A reader with no match gets a fresh
      // state with dwCurrentState 0.
      if( states != null )
        for( SCARD_READERSTATE readerState : states )
          if( uniquelyNamedReaderForDevice.equals( readerState.szReader )) {
            rgReaderStates[ stateIndex ] = readerState;
            break;
          }
      if( rgReaderStates[ stateIndex ] == null ) {
        rgReaderStates[ stateIndex ] = new SCARD_READERSTATE();
        rgReaderStates[ stateIndex ].szReader = uniquelyNamedReaderForDevice;
      }
    }
    // A zero timeout polls, filling dwEventState for every entry without blocking, so a time-out
    // is not treated as a failure.
    rc = pcsc.SCardGetStatusChange( hContext, 0, rgReaderStates );
    // 0x8010000A is SCARD_E_TIMEOUT.
    if( rc != 0 && rc != -2146435062 )
      return null;
    // Reset the state of the special purpose reader.
    rgReaderStates[ 0 ].dwEventState
    = rgReaderStates[ 0 ].dwCurrentState
    = 0x0000;
    // Index 0's states were zeroed, so run never mistakes this poll's result as a change in the
    // reader list.
    return rgReaderStates;
  }

  /* ****************************************************************************
   *
   * Helpers
   *
   */

  private long msTime() { return System.nanoTime() / (long)1e6; }

  /**
   * Carries one reader event to the UI thread. Its values are copied when it is created.
   */
  private class RunCallbackOnUIThread implements Runnable
  {
    String  szReader;
    String  type;
    boolean attached;

    public RunCallbackOnUIThread( String szReader, String type, boolean attached )
    {
      this.szReader = szReader;
      this.type     = type;
      this.attached = attached;
    }

    public synchronized void run()
    {
      InterfaceDescription interface_ = new InterfaceDescription( szReader, type, false, false );
      if( attached )
        callback.readerAttached( interface_, null );
      else
        callback.readerDetached( interface_ );
    }
  }

}
