/*
 * Adds a home-screen shortcut that launches the given intent. With touch enabled it uses the
 * platform ShortcutManager: it drops the rank-0 dynamic shortcut when two or more exist, adds the
 * new one, and asks the launcher to pin it where supported. Otherwise it sends the launcher
 * install-shortcut broadcast, carrying the name, icon and intent as extras. The ShortcutManager is
 * looked up on first use and kept in the singleton.
 */
package com.vmware.view.client.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.vmware.view.client.android.util.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ShortcutHelper {
    private ShortcutManager shortcutManager;
    private static final ShortcutHelper instance = new ShortcutHelper();

    private ShortcutHelper() {
    }

    public static ShortcutHelper getInstance() {
        return instance;
    }

    public void addShortcut(Context context, String name, Bitmap icon, Intent intent) {
        if (Utility.isTouchEnabled()) {
            if (shortcutManager == null) {
                shortcutManager = context.getSystemService(ShortcutManager.class);
            }

            // Each call uses a random id, so adding the same name twice yields two separate
            // shortcuts.
            String uuid = UUID.randomUUID().toString();
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, uuid)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(intent)
                    .build();

            List<ShortcutInfo> shortcutList = shortcutManager.getDynamicShortcuts();
            if (shortcutList.size() > 1) {
                String shortcutId = null;
                for (ShortcutInfo info : shortcutList) {
                    if (info.getRank() == 0) {
                        shortcutId = info.getId();
                        break;
                    }
                }
                shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutId));
            }

            shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutInfo));
            // The dynamic shortcut is added either way; pinning is requested only when the
            // launcher reports support, and the pending intent only supplies the IntentSender that
            // the request needs.
            if (shortcutManager.isRequestPinShortcutSupported()) {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pinnedShortcutCallbackIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(context, BroadcastReceiver.class), flags);
                shortcutManager.requestPinShortcut(shortcutInfo, pinnedShortcutCallbackIntent.getIntentSender());
            }
        } else {
            Intent addShortcuIntent = new Intent();
            addShortcuIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            addShortcuIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            addShortcuIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);

            addShortcuIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(addShortcuIntent);
        }
    }
}
