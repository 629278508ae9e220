/*
 * Sends one PC/SC function call to Chrome as a JSON request and blocks until the matching response
 * arrives. callWithPcscParameters takes a fresh ID from a class-wide counter and wraps the
 * function name and arguments with that ID before sending. It then scans the receiver's shared
 * message list under the receiver's monitor for a function response carrying that ID, waiting on
 * the monitor between scans until the timeout expires. The matching JSON is returned, and the
 * PC/SC return code or a failure code is left in error for errorCode to read after the call.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcsc extends ChromeRequest {
  private static final String ObjName = "ChromeRequestPcsc::";

  public static final String TYPE_REQUEST = "pcsc_lite_function_call::request";

  protected ChromeBroadcastReceiver receiver;
  protected String pcscFunction;
  private long msTimeout;
  protected int ID;
  protected int error;
  /**
   * Shared by all instances and advanced only under the class lock, so concurrent calls get
   * distinct IDs.
   */
  protected static int lastID;

  public ChromeRequestPcsc(String pcscFunction, Context context,
  ChromeBroadcastReceiver receiver, long msTimeout) {
    super(TYPE_REQUEST, context);

    this.pcscFunction = pcscFunction;
    this.receiver = receiver;
    // Caps the timeout; for example, 40000000000 becomes 30000000000. Smaller values pass
    // unchanged, and zero or negative values time out after a single scan.
    this.msTimeout = msTimeout > 30000000000L ? 30000000000L : msTimeout;
  }

  public String toString() {
    return super.toString() + String.format("[ID=%d][%s][Timeout=%d", ID, pcscFunction, msTimeout);
  }

  public int errorCode() {return error;}

  /* ****************************************************************************
   *
   * The "send and wait" call
   *
   */

  public JSONObject callWithPcscParameters(JSONArray jsonPcscArguments) throws JSONException {
    JSONObject returnJSON = null;

    synchronized (ChromeRequestPcsc.class) {
      ID = lastID++;
    }
    // Cleared so that a code left by an earlier call on this object is not reported again.
    error = 0;

    // 1. Build JSON data specific to the request.
    JSONObject jsonPayload = new JSONObject();
    jsonPayload.put("function_name", pcscFunction);
    jsonPayload.put("arguments", jsonPcscArguments);

    JSONObject jsonData = new JSONObject();
    jsonData.put("request_id", ID);
    jsonData.put("payload", jsonPayload);

    // 2. Send this request.
    sendWithData(jsonData);

    // 3. Wait for a response.
    long msStartTime = msTime();

    long msExpireTime = msStartTime + msTimeout;
    // This is the same monitor that PongThread uses for the shared message list.
    synchronized (receiver) {
      while (receiver.isStillEnabled()) {
        Iterator<Intent> intents = receiver.receivedMessages.iterator();
        while (intents.hasNext()) {
          // A message that cannot be parsed is dropped from the list and skipped.
          JSONObject response;
          try {
            response = new JSONObject(intents.next().getExtras().getCharSequence("org.chromium.arc.Request").toString());
          } catch (JSONException | NullPointerException e) {
            // Unparseable messages are removed here so that later passes do not parse them again.
            intents.remove();
            continue;
          }
          if (ChromeResponseToFunction.foundIn(response)) {
            ChromeResponseToFunction pcscResponse = new ChromeResponseToFunction(response);
            // Responses carrying other IDs stay in the list for the requests that own them.
            if (pcscResponse.hasID(ID)) { // Is this response meant for this request?
              returnJSON = response;
              intents.remove();

              // 4. Return response
              if (ChromeResponseToFunctionResult.foundIn(response)) {
                if (messageLoggingEnabled())
                  Log.d("galriNex", String.format("Received ARC response: \n%s", response.toString(4)));

                ChromeResponseToFunctionResult pcscResponseToMethodCall
                  = new ChromeResponseToFunctionResult(response, null);
                // The call succeeded at the transport level; error now holds the PC/SC return code
                // from the result.
                error = pcscResponseToMethodCall.returnCode();
                return returnJSON;
              } else {
                // A response with this ID but no result is treated as a failure, and the caller
                // gets null.
                logAnyResultError(response);

                // 0x80100014 is SCARD_F_UNKNOWN_ERROR.
                Log.w("galriNex", ObjName + "callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
                error = -2146435052;
                return null;
              }
            }
          }
        }
        try {
          long msCurrentTime = msTime();
          // The remaining time is recomputed on each pass, so wakeups for unrelated messages do
          // not extend the total wait; for example, with a 5000 ms timeout, a wakeup at 3000 ms
          // waits only 2000 ms more.
          long msRemainingTime = msExpireTime - msCurrentTime;
          if (msRemainingTime <= 0) {
            Log.w("galriNex", ObjName + "callWithPcscParameters " + String.format("Timed-out waiting for response to %s", pcscFunction));
            Log.w("galriNex", ObjName + "callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
            error = -2146435052;
            break;
          }
          // wait releases the monitor, so other threads can add or consume messages meanwhile.
          receiver.wait(msRemainingTime);
        } catch (InterruptedException e) {
          /* interrupted; keep waiting */
        }
      }
      // 0x8010001E is SCARD_E_NO_SERVICE.
      if (!receiver.isStillEnabled())
        error = -2146435042;
    }
    // Null means a timeout (SCARD_F_UNKNOWN_ERROR) or a disabled receiver (SCARD_E_NO_SERVICE,
    // which overrides a timeout code).
    return null;
  }

  /* ****************************************************************************
   *
   * Helpers
   *
   */

  protected void logAnyResultError(JSONObject result) throws JSONException {
    // If the response carries an error message, only its description is logged; otherwise the
    // whole JSON is logged with three-space indentation.
    Log.w("galriNex", ObjName + String.format(" An Chrome PC/SC communications error was returned while attempting to send a call to %s", pcscFunction));
    if (ChromeResponseToFunctionError.foundIn(result)) {
      ChromeResponseToFunctionError msg = new ChromeResponseToFunctionError(result);
      Log.w("galriNex", ObjName + String.format(" Description: %s", msg.error()));
    } else
      Log.w("galriNex", ObjName + String.format(" Returned JSON:\n%s", result.toString(3)));
  }

}
