/*
 * Shows, in a separate small window, icons that arrive in broadcasts for remote sessions. Add,
 * update and delete requests come in as permission-guarded broadcasts keyed by session and icon
 * id, and icons with a blacklisted key are dropped. Each icon becomes an ImageView in a
 * LinearLayout and is stored in a concurrent map. Clicks, long clicks and mouse button releases
 * are broadcast back as numbered tray events with screen coordinates, and a per-icon Handler tells
 * a single primary release from two quick ones. Display changes and changes in icon count call
 * updateLayout, which sizes icons from the taskbar height and places the window at the
 * bottom-right through ArcUtility, while a static instance and launching flag let launch start the
 * tray at most once and closeInstance shut it down.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.task.ArcUtility;
import app.popup.PopupWrapper;
import tray.TrayWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrayIconActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnGenericMotionListener , View.OnHoverListener, View.OnLongClickListener,
        ViewTreeObserver.OnGlobalLayoutListener{
    private static final String TAG = "TrayIconActivity";

    /**
     * Broadcast actions: UPDATE carries one icon operation, STOP removes one session's icons, and
     * EVENT is sent back when an icon is clicked.
     */
    private static final String ACTION_TRAY_ICON_UPDATE = "ACTION_TRAY_ICON_UPDATE";
    private static final String ACTION_TRAY_ICON_STOP = "ACTION_TRAY_ICON_STOP";
    private static final String ACTION_TRAY_ICON_EVENT = "ACTION_TRAY_ICON_EVENT";

    private static final String EXTRA_SESSION_ID = "EXTRA_SESSION_ID";
    private static final String EXTRA_TRAY_ICON_ID = "EXTRA_TRAY_ICON_ID";
    private static final String EXTRA_TRAY_ICON_OP = "EXTRA_TRAY_ICON_OP";
    private static final String EXTRA_TRAY_ICON_FLAGS = "EXTRA_TRAY_ICON_FLAGS";
    private static final String EXTRA_TRAY_ICON_DATA = "EXTRA_TRAY_ICON_DATA";
    private static final String EXTRA_TRAY_ICON_TOOLTIP = "EXTRA_TRAY_ICON_TOOLTIP";
    private static final String EXTRA_TRAY_ICON_BLACKLISTKEY = "EXTRA_TRAY_ICON_BLACKLISTKEY";
    private static final String EXTRA_TRAY_ICON_EVENT = "EXTRA_TRAY_ICON_EVENT";
    private static final String EXTRA_TRAY_ICON_X = "EXTRA_TRAY_ICON_X";
    private static final String EXTRA_TRAY_ICON_Y = "EXTRA_TRAY_ICON_Y";

    /**
     * Bit flags in EXTRA_TRAY_ICON_FLAGS that say which optional extras are present; for example
     * flags 5 carry icon data and a blacklist key but no tooltip, so the tooltip extra is ignored.
     */
    private static final int EXTRA_TRAY_ICON_FLAG_ICONDATA = 1;
    private static final int EXTRA_TRAY_ICON_FLAG_TOOLTIP = 2;
    private static final int EXTRA_TRAY_ICON_FLAG_BLACKLISTKEY = 4;

    /**
     * Operation codes; any other value, including the default 0 when the extra is absent, does
     * nothing.
     */
    private static final int OP_TRAY_ICON_ADD = 1;
    private static final int OP_TRAY_ICON_UPDATE = 2;
    private static final int OP_TRAY_ICON_DELETE = 3;

    private static final int WINDOW_STATE_ASSIGNED = 256;
    private static final int WINDOW_PARAMS_FLAGS_ALL = 63;

    /**
     * Set in onCreate and cleared in shutdown or onDestroy; launching stays true from launch until
     * then, so a second launch before onCreate runs starts nothing.
     */
    private static TrayIconActivity instance;
    private static boolean launching;

    private TrayWindow trayWindow;
    private boolean started;
    /**
     * Kept across updateLayout calls: when the real and usable widths differ, a nonzero value from
     * an earlier pass is reused instead of the density default.
     */
    private int taskbarHeight;
    private LinearLayout trayLayout;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    private PopupWindow tooltipPopup;
    private TextView tooltipText;
    private Paint tooltipPaint;
    private View hoveredView;
    /**
     * Edge length in pixels that decoded icons are scaled to; it starts at 48 and updateLayout
     * sets it to half the taskbar height, so bitmaps decoded earlier keep their old size.
     */
    private int iconSize = 48;
    private List<String> blacklist;

    /**
     * Keyed by sessionId + iconId; a ConcurrentHashMap lets removeSession remove entries while
     * iterating over its values.
     */
    private Map<String, TrayIcon> trayIcons = new ConcurrentHashMap<String, TrayIcon>();

    /**
     * State for one icon; pressTime, pressX and pressY hold the pending first primary release that
     * is used to detect a second release within 200 ms.
     */
    private static class TrayIcon {
        public String sessionId;
        public String iconId;
        public String tooltip;
        public String blacklistKey;
        public Bitmap bitmap;
        public ImageView imageView;
        public TrayIconHandler handler;
        public long pressTime;
        public int pressX;
        public int pressY;

        /**
         * Clears the pending press; a pressTime of -1 makes the next release look far older than
         * 200 ms, so it starts a new click instead of completing a pair.
         */
        public void reset() {
            pressTime = -1;
            pressX = -1;
            pressY = -1;
        }
    }

    /**
     * Created in the receiver on the main thread, so its delayed messages run there; it holds one
     * icon so the timeout knows which icon to report.
     */
    private class TrayIconHandler extends Handler {
        private TrayIcon icon;

        public TrayIconHandler(TrayIcon trayIcon) {
            this.icon = trayIcon;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1001 is the timeout posted by onGenericMotion and onClick, with the screen x
            // and y in arg1 and arg2; if no second release removed it within 200 ms, event 3 is
            // sent.
            if (msg.what == 1001) {
                this.icon.reset();
                sendTrayEvent(this.icon, 3, msg.arg1, msg.arg2);
            }
        }
    }

    /**
     * Runs on the main thread, so map and view changes here are ordered with the click and hover
     * callbacks.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_TRAY_ICON_UPDATE.equals(action)) {
                String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
                String iconId = intent.getStringExtra(EXTRA_TRAY_ICON_ID);
                int operation = intent.getIntExtra(EXTRA_TRAY_ICON_OP, 0/* default op */);
                int iconFlags = intent.getIntExtra(EXTRA_TRAY_ICON_FLAGS, 0/* no flag */);

                Bitmap iconBitmap = null;
                // Icon data is decoded as an image, and if decoding fails the bitmap stays null,
                // which on an update keeps the old image; a 32x32 image with iconSize 24 is scaled
                // to 24x24.
                if (((iconFlags & EXTRA_TRAY_ICON_FLAG_ICONDATA) != 0/* icon png data */)) {
                    byte[] iconData = intent.getByteArrayExtra(EXTRA_TRAY_ICON_DATA);
                    if (iconData != null) {
                        iconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                        if (iconBitmap != null) {
                            if (iconBitmap.getWidth() != iconSize || iconBitmap.getHeight() != iconSize) {
                                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true);
                            }
                        }
                    }
                }

                String tooltip = null;
                if (((iconFlags & EXTRA_TRAY_ICON_FLAG_TOOLTIP) != 0/* icon tooltip */)) {
                    tooltip = intent.getStringExtra(EXTRA_TRAY_ICON_TOOLTIP);
                }

                String blacklistKey = null;
                if (((iconFlags & EXTRA_TRAY_ICON_FLAG_BLACKLISTKEY) != 0/* icon blacklist key */)) {
                    blacklistKey = intent.getStringExtra(EXTRA_TRAY_ICON_BLACKLISTKEY);
                    // A blacklisted key drops the whole intent, whatever the operation, so such
                    // icons are never added or changed.
                    if (isBlacklisted(blacklistKey)) {
                        return;
                    }
                }

                // Joining the two ids gives one map key per icon across sessions; removeSession
                // rebuilds the same key.
                String iconKey = sessionId + iconId;
                switch (operation) {
                case OP_TRAY_ICON_ADD:
                    TrayIcon trayIcon = trayIcons.get(iconKey);
                    if (trayIcon != null) {
                        // An existing icon falls through and is updated instead.
                        Logger.error(TAG, "Tray to add existing icon " + iconId
                                + " for session " + sessionId);
                    } else {
                        trayIcon = new TrayIcon();
                        trayIcon.sessionId = sessionId;
                        trayIcon.iconId = iconId;
                        trayIcon.tooltip = tooltip;
                        trayIcon.blacklistKey = blacklistKey;
                        trayIcon.bitmap = iconBitmap;

                        trayIcon.imageView = new ImageView(TrayIconActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        trayIcon.imageView.setImageBitmap(iconBitmap);
                        trayIcon.imageView.setLayoutParams(lp);

                        trayLayout.addView(trayIcon.imageView);
                        trayIcons.put(iconKey, trayIcon);

                        trayIcon.imageView.setTag(trayIcon);
                        trayIcon.imageView.setOnGenericMotionListener(TrayIconActivity.this);
                        trayIcon.imageView.setOnHoverListener(TrayIconActivity.this);
                        trayIcon.imageView.setOnClickListener(TrayIconActivity.this);
                        trayIcon.imageView.setOnLongClickListener(TrayIconActivity.this);
                        trayIcon.handler = new TrayIconHandler(trayIcon);

                        updateLayout();
                        refresh();
                        break;
                    }
                case OP_TRAY_ICON_UPDATE:
                    // Only fields present in this intent overwrite the stored ones; a missing
                    // bitmap, tooltip or key leaves the old value in place.
                    trayIcon = trayIcons.get(iconKey);
                    if (trayIcon != null) {
                        if (iconBitmap != null) {
                            trayIcon.bitmap = iconBitmap;
                            trayIcon.imageView.setImageBitmap(iconBitmap);
                        }
                        if (tooltip != null) {
                            trayIcon.tooltip = tooltip;
                        }
                        if (blacklistKey != null) {
                            trayIcon.blacklistKey = blacklistKey;
                        }
                    }
                    break;
                case OP_TRAY_ICON_DELETE:
                    // Deleting an unknown key does nothing; otherwise the view is removed and
                    // updateLayout shrinks the window by one icon width.
                    trayIcon = trayIcons.remove(iconKey);
                    if (trayIcon == null) {
                        break;
                    }
                    trayLayout.removeView(trayIcon.imageView);
                    updateLayout();
                    break;
                default:
                    break;
                }
            } else if ("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION".equals(action)) {
                String sessionId = intent.getStringExtra("EXTRA_LAUNCH_ITEM_ID");
                removeSession(sessionId);
            } else if (ACTION_TRAY_ICON_STOP.equals(action)) {
                String sessionId = intent.getStringExtra(EXTRA_SESSION_ID);
                removeSession(sessionId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishing the instance first lets launch refresh this activity instead of starting
        // another.
        instance = this;

        setContentView(R.layout.tray_icons);

        trayLayout = (LinearLayout) findViewById(R.id.parent);
        // Layout passes are watched so the window can be put back in place when it is laid out
        // full-screen; see onGlobalLayout.
        trayLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        trayWindow = new TrayWindow(this);

        IntentFilter filter = new IntentFilter(ACTION_TRAY_ICON_UPDATE);
        filter.addAction(ACTION_TRAY_ICON_STOP);
        filter.addAction("com.vmware.view.client.android.SessionManager.ACTION_CLOSE_SESSION");
        // Only senders holding the internal-broadcast permission reach this receiver, and
        // RECEIVER_NOT_EXPORTED limits it to this app.
        registerReceiver(actionReceiver, filter, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null,
                Context.RECEIVER_NOT_EXPORTED);

        displayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Logger.debug(TAG, "onDisplayAdded " + displayId);
                updateLayout();
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Logger.debug(TAG, "onDisplayChanged " + displayId);
                updateLayout();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Logger.debug(TAG, "onDisplayRemoved " + displayId);
                updateLayout();
            }
        };
        // With a null handler, callbacks arrive on the calling thread's looper, here the main
        // thread; each added, changed or removed display repositions the window.
        displayManager.registerDisplayListener(displayListener, null);

        String label = getString(R.string.system_tray);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        setTaskDescription(new ActivityManager.TaskDescription(label, icon));

        tooltipPopup = new PopupWindow(this);
        // Clipping is turned off both on the PopupWindow and through PopupWrapper, so the tooltip
        // can be drawn above the small tray window at a negative offset.
        tooltipPopup.setClippingEnabled(false);
        tooltipText = (TextView)View.inflate(this, R.layout.tray_icon_tooltip, null);
        tooltipPopup.setContentView(tooltipText);
        tooltipPopup.setBackgroundDrawable(null);
        tooltipPopup.setFocusable(false);
        tooltipPopup.setTouchable(true);
        PopupWrapper wrapper = new PopupWrapper(tooltipPopup);
        wrapper.setClippingDisabled(true);

        // Measures tooltip text in onHover to size the popup; only its text size is set.
        tooltipPaint = new Paint();
        float textSize = getResources().getDimension(R.dimen.tray_icon_tooltip_textsize);
        tooltipPaint.setTextSize(textSize);
        initBlacklist();
    }

    /**
     * Built once; entries are stored in lower case so that isBlacklisted can compare them with a
     * lower-cased key, and a trailing '*' marks a prefix rule.
     */
    private void initBlacklist() {
        if (blacklist == null) {
            blacklist = new ArrayList<String>();
            blacklist.add("tlsbln.exe,*".toLowerCase());
            blacklist.add("vmtoolsd.exe,*".toLowerCase());
            blacklist.add("wuauclt.exe,*".toLowerCase());
            blacklist.add("DaaSAgentTray.exe,*".toLowerCase());
            blacklist.add("slui.exe,*".toLowerCase());
            blacklist.add("explorer.exe,*".toLowerCase());
            blacklist.add("SecurityHealthSystray.exe,*".toLowerCase());
            blacklist.add("MSASCuiL.exe,*".toLowerCase());
        }
    }

    /**
     * The match ignores case: a rule ending in '*' matches any key that starts with the rest of
     * the rule, so "SLUI.exe,5" becomes "slui.exe,5" and matches "slui.exe,*", while other rules
     * must match exactly. A null key is never blacklisted.
     */
    private boolean isBlacklisted(String blacklistKey) {
        if (blacklistKey == null) {
            return false;
        }
        blacklistKey = blacklistKey.toLowerCase();
        for (String rule : blacklist) {
            if (rule.endsWith("*")) {
                if (blacklistKey.startsWith(rule.substring(0, rule.length() - 1))) {
                    Logger.debug(TAG, blacklistKey + " matches the blacklist rule " + rule);
                    return true;
                }
            } else if (rule.equals(blacklistKey)) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Static entry point for closing the tray from elsewhere; it does nothing when no instance
     * exists.
     */
    public static void closeInstance() {
        TrayIconActivity activity = instance;
        if (activity != null) {
            activity.shutdown();
        }
    }

    /**
     * The concurrent map's iterator allows removal during the loop, and the layout is recomputed
     * once at the end even if nothing matched.
     */
    private void removeSession(String sessionId) {
        for (TrayIcon icon : trayIcons.values()) {
            if (icon.sessionId.equals(sessionId)) {
                trayIcons.remove(icon.sessionId + icon.iconId);
                trayLayout.removeView(icon.imageView);
            }
        }
        updateLayout();
    }

    /**
     * eventId is 1 for a second primary release within 200 ms or a long click, 2 for a secondary
     * button release and 3 when the single-release timeout fires. The permission limits delivery
     * to receivers that hold it.
     */
    private void sendTrayEvent(TrayIcon icon, int eventId, int xInScreen, int yInScreen) {
        Intent intent = new Intent(ACTION_TRAY_ICON_EVENT);
        intent.putExtra(EXTRA_SESSION_ID, icon.sessionId);
        intent.putExtra(EXTRA_TRAY_ICON_ID, icon.iconId);
        intent.putExtra(EXTRA_TRAY_ICON_EVENT, eventId);
        intent.putExtra(EXTRA_TRAY_ICON_X, xInScreen);
        intent.putExtra(EXTRA_TRAY_ICON_Y, yInScreen);

        sendBroadcast(intent, "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
    }

    /**
     * activityContext must be an Activity, because its window manager is read. The new task opens
     * on the default display in a bottom-right rectangle of the minimum non-resizable size; for
     * example, a 1920x1080 screen with a minimum of 400x300 gives Rect(1520, 780, 1920, 1080).
     */
    public static void launch(Context activityContext) {
        if (instance == null) {
            if (!launching) {
                launching = true;
                Intent intent = new Intent();
                intent.setClass(activityContext, TrayIconActivity.class);
                // NEW_TASK together with MULTIPLE_TASK gives the tray its own task, separate from
                // the caller's.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity)activityContext).getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                int minWidth = (int) activityContext.getResources()
                        .getDimension(R.dimen.non_resizable_activity_min_width);
                int minHeight = (int) activityContext.getResources()
                        .getDimension(R.dimen.non_resizable_activity_min_height);
                options.setLaunchBounds(new Rect(displayMetrics.widthPixels - minWidth,
                                                 displayMetrics.heightPixels - minHeight,
                                                 displayMetrics.widthPixels,
                                                 displayMetrics.heightPixels));
                activityContext.startActivity(intent, options.toBundle());
            }
        } else {
            // When the tray is already running, only the tray window is refreshed.
            instance.refresh();
        }
    }

    public void refresh(){
        if (trayWindow != null) {
            trayWindow.refresh();
        }
    }

    /**
     * Posted to the UI thread because it is called from display callbacks, the receiver and
     * onStart; only the first display returned is measured.
     */
    private void updateLayout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics metric = new DisplayMetrics();
                DisplayMetrics realMetric = new DisplayMetrics();
                Display display = displayManager.getDisplays()[0];
                display.getMetrics(metric);
                display.getRealMetrics(realMetric);

                // When the widths match, two thirds of the gap between the real and usable heights
                // becomes the taskbar height: 1080 real and 1008 usable gives 48, so iconSize is
                // 24. Otherwise a density default of 58 or 116 is used, but only if nothing was
                // set before.
                if (realMetric.widthPixels == metric.widthPixels) {
                    taskbarHeight = (realMetric.heightPixels - metric.heightPixels) * 2 / 3;
                } else {
                    if (realMetric.densityDpi < 200) {
                        if (taskbarHeight == 0) {
                            taskbarHeight = 58;
                        }
                    } else {
                        if (taskbarHeight == 0) {
                            taskbarHeight = 116;
                        }
                    }
                }
                iconSize = taskbarHeight / 2;
                // Guards against a taskbar height of 0 or 1, which would give a zero icon size.
                if (iconSize == 0) {
                    iconSize = 48;
                }

                Rect positionRect;
                // The width is one icon per entry plus half an icon, anchored to the right edge
                // just above the taskbar; three icons with iconSize 24 and taskbar 48 on 1920x1080
                // give the rect (1835, 1007, 1919, 1031).
                int expectedWidth = realMetric.widthPixels - (trayIcons.size() * iconSize)
                                    - iconSize/2;
                int expectedHeight = iconSize;
                positionRect = new Rect(expectedWidth - 1,
                                        realMetric.heightPixels - taskbarHeight - expectedHeight - 1,
                                        realMetric.widthPixels - 1,
                                        realMetric.heightPixels - taskbarHeight - 1);
                Logger.debug(TAG, "updatePosition, " + trayLayout.getHeight() + ", " + trayLayout.getWidth() + ": "
                        + positionRect);
                ArcUtility.setTaskWindowBounds(trayWindow, 0, positionRect);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, and the flag limits the window state and
        // flag setup to the first start.
        if (!started) {
            started = true;
            ArcUtility.setTaskWindowState(trayWindow, WINDOW_STATE_ASSIGNED);
            trayWindow.setFlags(WINDOW_PARAMS_FLAGS_ALL);
            updateLayout();
        }
    }

    /**
     * Clears the static state before finishing, so that launch can start a fresh tray. onDestroy
     * unregisters the receiver again, so the IllegalArgumentException that unregisterReceiver
     * throws for an unregistered receiver is caught.
     */
    private void shutdown() {
        instance = null;
        launching = false;

        try {
            unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            displayManager.unregisterDisplayListener(displayListener);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "unregisterDisplayListener fail", e);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // Only the current instance clears the statics, so an older activity destroyed late does
        // not undo a newer launch.
        if (instance == this) {
            instance = null;
            launching = false;
        }
        try {
            unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotion (View v, MotionEvent event) {
        // Only button releases are handled, and other generic motion falls through to default
        // handling.
        if (event.getAction() != MotionEvent.ACTION_BUTTON_RELEASE) {
            return false;
        }

        TrayIcon trayIcon = (TrayIcon) v.getTag();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Event coordinates are relative to the view, so the view's screen position is added.
        int x = (int)event.getX() + location[0];
        int y = (int)event.getY() + location[1];
        switch (event.getActionButton()) {
        case MotionEvent.BUTTON_SECONDARY:
            trayIcon.reset();
            sendTrayEvent(trayIcon, 2, x, y);
            return true;
        case MotionEvent.BUTTON_PRIMARY:
            // A second primary release within 200 ms of the first cancels the pending timeout and
            // sends event 1; otherwise this release is recorded and a timeout is posted. Releases
            // at 1000 and 1150 ms give event 1, while a lone release at 1000 gives event 3 at
            // about 1200 with its own coordinates.
            if (System.currentTimeMillis() - trayIcon.pressTime < 200) {
                trayIcon.handler.removeMessages(1001);
                trayIcon.reset();
                sendTrayEvent(trayIcon, 1, x, y);
            } else {
                trayIcon.pressTime = System.currentTimeMillis();
                trayIcon.pressX = x;
                trayIcon.pressY = y;
                Message timeout = trayIcon.handler.obtainMessage(1001, x, y);
                trayIcon.handler.sendMessageDelayed(timeout, 200);
            }
            return true;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Unlike onGenericMotion, it does not check for an earlier press and always restarts the
        // timeout, which reports event 3 at the view's center after 200 ms.
        TrayIcon icon = (TrayIcon) v.getTag();

        int [] positionOnScreen = new int[2];
        v.getLocationOnScreen(positionOnScreen);
        int centerXOnScreen = positionOnScreen[0] + v.getWidth()/2;
        int centerYOnScreen = positionOnScreen[1] + v.getHeight()/2;

        icon.pressTime = System.currentTimeMillis();
        icon.pressX = centerXOnScreen;
        icon.pressY = centerYOnScreen;

        Message msg = icon.handler.obtainMessage(1001, centerXOnScreen, centerYOnScreen);
        // Removing first keeps one pending timeout per icon, so rapid clicks report only the last
        // one.
        icon.handler.removeMessages(1001);
        icon.handler.sendMessageDelayed(msg, 200);
    }

    @Override
    public boolean onLongClick(View view) {
        // Sends event 1 at once at the view's center and consumes the long click.
        TrayIcon icon = (TrayIcon) view.getTag();

        int [] positionOnScreen = new int[2];
        view.getLocationOnScreen(positionOnScreen);
        int centerXOnScreen = positionOnScreen[0] + view.getWidth()/2;
        int centerYOnScreen = positionOnScreen[1] + view.getHeight()/2;

        sendTrayEvent(icon, 1, centerXOnScreen, centerYOnScreen);
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // The tooltip appears on hover enter only when the icon has one; an enter without a
        // tooltip returns false.
        switch(event.getAction()) {
        case MotionEvent.ACTION_HOVER_ENTER:
            TrayIcon trayIcon = (TrayIcon) v.getTag();
            if(trayIcon.tooltip != null) {
                Rect bounds = new Rect();
                tooltipPaint.getTextBounds(trayIcon.tooltip, 0, trayIcon.tooltip.length(), bounds);
                tooltipText.setText(trayIcon.tooltip);
                // The popup is 1.5 times the measured text: 100x20 text gives a 150x30 popup,
                // shown 40 pixels above the tray window's origin.
                tooltipPopup.setWidth(bounds.width() * 3 / 2);
                tooltipPopup.setHeight(bounds.height() * 3 / 2);

                int offsetX = 0;
                int trayWidth = trayLayout.getWidth();
                // Text wider than the tray shifts the popup left by the excess; 100-pixel text
                // over a 72-pixel tray gives offsetX -28.
                if (bounds.width() > trayWidth) {
                    offsetX = trayWidth - bounds.width();
                }
                // Dismissing first lets showAtLocation reposition a popup that is still shown for
                // another icon.
                tooltipPopup.dismiss();
                tooltipPopup.showAtLocation(trayLayout, Gravity.NO_GRAVITY, offsetX, -bounds.height() * 2);
                hoveredView = v;
                return true;
            }
            break;
        case MotionEvent.ACTION_HOVER_EXIT:
            // Only the view that opened the tooltip closes it, so a late exit from a previous icon
            // leaves the new tooltip shown.
            if (v == hoveredView) {
                tooltipPopup.dismiss();
                hoveredView = null;
            }
            return true;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayManager.getDisplays()[0].getRealMetrics(displayMetrics);
        if(trayLayout.getWidth() == displayMetrics.widthPixels &&
           trayLayout.getHeight() == displayMetrics.heightPixels) {
            ArcUtility.setTaskWindowState(trayWindow, WINDOW_STATE_ASSIGNED);
            updateLayout();
        }
    }
}
