/*
 * Listens for broadcasts from one Chrome extension under ARC and acts on the JSON request each one
 * carries. A GetResolution reply fills the static work-area array that getWorkAreas returns, and a
 * GetDefaultServerURL reply sets the override broker URL unless one is already set.
 * registerReceiver must run before any data arrives, so getWorkAreas returns null until a
 * resolution reply has been parsed, and again after one fails to parse. The two TrayWindow helpers
 * turn any exception into a return value of -1.
 */
package app.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;

import tray.TrayWindow;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.cdk.UrlLabel;
import com.vmware.view.client.android.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArcUtility {
  /**
   * Holds one rectangle per display. The array is replaced as a whole on each GetResolution reply
   * and set to null if that reply fails to parse.
   */
  private static Rect workAreas[];
  private static BroadcastReceiver arcReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle == null)
        return;

      CharSequence chardSequence = bundle.getCharSequence("org.chromium.arc.ExtensionId");
      String extensionId = chardSequence == null ? null : chardSequence.toString();
      // Broadcasts from any other extension, or with no id at all, are dropped. Calling equals on
      // the constant keeps a null id from throwing.
      if (!"dlfdinieegocoobicbedmgalgmhgkioo".equals(extensionId))
        return;
      chardSequence = bundle.getCharSequence("org.chromium.arc.Request");
      String reply = chardSequence == null ? null : chardSequence.toString();

      Logger.debug("ARCUtility", "recevie message > " + reply);
      String command = null;
      int i;
      try {
        JSONObject json = new JSONObject(reply);
        command = json.getString("command");
        // A command other than the two handled here returns without changing anything.
        if (!"GetResolution".equals(command)) {
          if ("GetDefaultServerURL".equals(command)) {
            // An override URL that is already set takes precedence over the extension's default.
            if (Utility.getOverrideUrl() != null)
              return;
            String url = json.getString("result");
            UrlLabel label = new UrlLabel(url);
            Utility.setOverrideUrl(label.getBrokerUrl());
          }
          return;
        }
        JSONArray result = json.getJSONArray("result");
        int count = result.length();
        workAreas = new Rect[count];
        for (i = 0; i < count; i++) {
          JSONObject display = result.getJSONObject(i);
          JSONObject workArea = display.getJSONObject("workArea");
          int x = workArea.getInt("left");
          int y = workArea.getInt("top");
          int width = workArea.getInt("width");
          int height = workArea.getInt("height");
          // The JSON gives a width and height, while Rect wants right and bottom edges. For
          // example, left 0, top 40, width 1920 and height 1000 become Rect(0, 40, 1920, 1040).
          workAreas[i] = new Rect(x, y, x + width, y + height);
          Logger.debug("ARCUtility", "display " + i + " " + x + " " + y + " " + width + " " + height);
        }
      } catch (JSONException e) {
        Logger.error("ARCUtility", "error parsing JSON " + e);
        // If parsing failed before the command was read, command is still null and neither reset
        // runs. For GetResolution, a partly filled array is discarded.
        if ("GetResolution".equals(command))
          workAreas = null;
        else if ("GetDefaultServerURL".equals(command))
          Utility.setOverrideUrl(null);
      }
    }
  };

  /** The action of the Chrome extension's messages to the app. */
  public static final String ACTION_EXTENSION_MESSAGE = "com.vmware.view.client.android.ARC_EXTENSION_MESSAGE";

  /** Listens for the Chrome extension's messages, which come from outside the app. */
  public static void registerReceiver(Context context) {
    // Registering on the application context keeps the receiver alive beyond the caller's own
    // context.
    context.getApplicationContext().registerReceiver(arcReceiver,
        new IntentFilter(ACTION_EXTENSION_MESSAGE), Context.RECEIVER_EXPORTED);
  }

  public static Rect[] getWorkAreas() {
    return workAreas;
  }

  /**
   * Returns whatever setBounds returns, or -1 if it throws.
   */
  public static int setTaskWindowBounds(TrayWindow trayWindow, int taskID, Rect workArea) {
    try {
      return trayWindow.setBounds(taskID, workArea);
    } catch (Exception e) {
      Logger.errorWithThrowable("ARCUtility", "setTaskWindowBounds fail", e);
      return -1;
    }
  }

  /**
   * Returns whatever setState returns, or -1 if it throws.
   */
  public static int setTaskWindowState(TrayWindow trayWindow, int state) {
    try {
      return trayWindow.setState(state);
    } catch (Exception e) {
      Logger.errorWithThrowable("ARCUtility", "setTaskWindowState fail", e);
      return -1;
    }
  }
}
