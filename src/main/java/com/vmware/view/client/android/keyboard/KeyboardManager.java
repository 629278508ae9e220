/*
 * Turns Android key events and clicks on the on-screen keyboard panels into scancode packets for
 * the remote desktop, and owns the three popup panels. onKeyEvent finds a scancode in one of four
 * ways: from the current layout's character map, from the key's display label, from the static
 * scan code table, or from the hardware scan code. sendKey then wraps that scancode in a
 * one-packet batch. Every batch goes through sendPackets to a single static KeyEventSender thread
 * shared by all instances, which sends batches one at a time in the order they were submitted.
 * Soft modifier state lives in ModifierKeyManager and is released after each ordinary key. Tab,
 * Alt and AltGr coming from hardware are tracked separately here for releaseModifiers.
 */
package com.vmware.view.client.android.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.settings.DeviceQuirks;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class KeyboardManager {
    private View view;
    /**
     * The constructor fills this with one controller for each KeyboardPanel value, so after
     * construction the lookups by panel below find an entry for every enum value.
     */
    private Map<KeyboardPanel, PopupController> panels = new HashMap<>();
    private ModifierKeyManager modifierKeys = ModifierKeyManager.create();
    /**
     * Layout number last passed to setLayout. The layout receiver reapplies it, and onKeyEvent
     * checks it for the value 96 before sending the EISU and KANA codes.
     */
    private int layoutId;
    private KeyEventListener keyListener;
    /**
     * These three flags are set from scancodes 15, 56 and 312 in onKeyEvent. releaseModifiers
     * sends a key-up for each one still true.
     */
    private boolean tabPressed;
    private boolean altPressed;
    private boolean altGrPressed;
    /**
     * Character-to-scancode map for the current layout, taken from KeyMapper.getKeyMap. lookupKey
     * and onKeyEvent both check it for null before use.
     */
    private Map<Character, KeyMapping> keyMap;
    /**
     * Delay in milliseconds between repeats in LongPressRepeater. It starts at the system
     * long-press timeout and updateModifiers can replace it.
     */
    private static int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    /**
     * One sender thread shared by every instance, started when the class loads. restartSender
     * replaces it with a fresh thread.
     */
    private static KeyEventSender keySender = new KeyEventSender();
    static {
        keySender.start();
    }
    private AuxImKeyboard auxPanel;

    /**
     * Swallows the exception Context.unregisterReceiver throws when the receiver is not
     * registered, so a second call simply returns.
     */
    public void unregisterReceiver(Context context) {
        try {
            context.unregisterReceiver(layoutReceiver);
        } catch (final Exception ignore) {
            // ignore the Exception
        }
    }

    /**
     * Holder for an update passed to updateModifiers. Only metaState and eventTime are read there.
     */
    public static class KeyEventState {
        public int metaState;
        public int posX;
        public int eventTime;
        public int posY;
        public int flags;
    }

    /**
     * One entry of keyMap, giving the scancode for a character. Only keyCode is read in this file.
     */
    public static class KeyMapping {
        public int keyCode;
        public boolean shift;
    }

    /**
     * KeyEvents recorded by addPendingEvent, which consumeEvent later reports and drops one at a
     * time.
     */
    private List<KeyEvent> pendingEvents = new ArrayList<>();
    private ArrowKeyPanel arrowPanel;
    private FunctionKeyPopup functionPanel;

    public interface LayoutChangeListener {
        void onLayoutChanged(int id);
    }

    public interface PanelListener {
        void onShow(int id);

        void onHide();
    }

    /**
     * Set through setLongPressListener. hideAllPanels calls its onHide once for each panel it
     * hides.
     */
    private PanelListener repeater;
    /**
     * Notified with the new id every time setLayout runs, including when the layout receiver
     * reapplies the current layout.
     */
    private LayoutChangeListener activePanel;

    public enum KeyboardPanel {
        AuxIm, ArrowKey, FunctionKey
    }

    /**
     * Field initializers run before this body, so layoutReceiver and the click listeners already
     * exist even though they are declared further down. The receiver is registered as not exported
     * and requires the sender to hold the given permission, so broadcasts from other apps do not
     * reach it.
     */
    public KeyboardManager(Context ctx, View view, ViewGroup me) {
        this.view = view;

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.vmware.view.client.android.CHANGE_KEYBOARD_LAYOUT");
        ctx.registerReceiver(this.layoutReceiver, theFilter,
                "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST", null,
                Context.RECEIVER_NOT_EXPORTED);

        auxPanel = new AuxImKeyboard(ctx, this, me);
        auxPanel.setupViews();
        panels.put(KeyboardPanel.AuxIm, auxPanel);

        arrowPanel = new ArrowKeyPanel(ctx, this, view);
        arrowPanel.initViews();
        panels.put(KeyboardPanel.ArrowKey, arrowPanel);

        functionPanel = new FunctionKeyPopup(ctx, this, view);
        functionPanel.inflateKeys();
        panels.put(KeyboardPanel.FunctionKey, functionPanel);

        // KeyMapper has to be initialised before setLayout asks it for a key map. At this point
        // activePanel is still null, so no layout callback fires.
        KeyMapper.init(ctx);
        // use setLayout() to make a clean setup of keyboard.
        setLayout(1);
    }

    /**
     * If the sender is busy with a batch, this one joins its FIFO queue. Batches therefore go out
     * in submission order, and each batch is sent as a whole.
     */
    public static void sendPackets(Vector<VDPKeyboardPacket> vdpPkts) {
        keySender.submit(vdpPkts);
    }

    /**
     * This helper method is to send the Ctrl+V communication message to VDP.
     */
    public static synchronized void sendCtrlV() {
        // Ctrl down (code 29, the KEY_CTRL code in ModifierKeyManager), the second key down and
        // up, then Ctrl up. All four go in one batch, which the sender passes to a single
        // sendKeyboardEvents call.
        Vector<VDPKeyboardPacket> vdpPkts = new Vector<>();

        vdpPkts.add(makePacket(0, 29, true));
        vdpPkts.add(makePacket(0, 47, true));
        vdpPkts.add(makePacket(0, 47, false));
        vdpPkts.add(makePacket(0, 29, false));

        KeyboardManager.sendPackets(vdpPkts);
    }

    public static void setLongPressTimeout(int newTimeout) {
        KeyboardManager.longPressTimeout = newTimeout;
    }

    /**
     * For a one-packet batch, kind 1 makes the sender pass true as the last argument of
     * sendKeyEvent. sendKey uses kind 1 for extended keys, and typeText uses it for raw
     * characters.
     */
    private static VDPKeyboardPacket makePacket(int kind, int k, boolean isDown) {
        return new VDPKeyboardPacket(kind, k, isDown);
    }

    public static int getLongPressTimeout() {
        return longPressTimeout;
    }

    /*
     * Runs the key command stored in the tag of the clicked view.
     */
    private void onPanelClick(View src) {
        Util.updateLastUserActivityTimestampInSeconds();
        clearAuxPanel();
        // Each clickable panel view is expected to carry its KeyCommand as its tag. The aux
        // panel's remote focus is reset before the command runs.
        KeyCommand cmd = (KeyCommand)src.getTag();
        cmd.run();
    }

    /**
     * Held modifiers are released only when no panel that provides modifier key views is showing.
     * Modifiers set on a visible panel therefore stay pressed while the user keeps using it.
     */
    protected void maybeReleaseModifiers() {
        boolean shouldRelease = true;
        for (PopupController activeController : panels.values()) {
            if (!(activeController instanceof ModifierKeyViewProvider))
                continue;

            if (activeController.isShowing()) {
                shouldRelease = false;
                break;
            }
        }

        if (shouldRelease) {
            releaseAllModifiers();
        }
    }

    /**
     * This helper method is to send the keyboard message to VDP.
     */
    protected void sendKey(final int keyCode, final boolean isDown, final boolean isExtended) {
        // Each key goes out as its own one-packet batch, which the sender delivers with
        // sendKeyEvent.
        Vector<VDPKeyboardPacket> vdpPkts = new Vector<>();
        vdpPkts.add(makePacket(isExtended ? 1 : 0, keyCode,
                isDown));
        KeyboardManager.sendPackets(vdpPkts);

    }

    // Sends each character of the text as a press and release packet.
    public void typeText(String text) {
        // Packets are built on an AsyncTask worker so the caller is not blocked. The task is
        // executed with a single string.
        new AsyncTask<String, Integer, Integer>(){

            @Override
            protected Integer doInBackground(String... strings) {
               // This counts strings, not characters, so it is 1 here, and it is also the value
               // returned.
               int characterCount = strings.length;
               Vector<VDPKeyboardPacket> vdpPkts = new Vector<>();
               for(int i = 0; i < characterCount; i++) {
                  for (int j = 0; j < strings[i].length(); j++) {
                     final char sendChar = strings[i].charAt(j);
                     // Each character becomes a kind-1 press and release pair, with the char value
                     // as the code.
                     vdpPkts.add(makePacket(1, sendChar, true));
                     vdpPkts.add(makePacket(1, sendChar, false));

                     // The batch is flushed once it passes 200 packets, which happens after 101
                     // characters (202 packets). A 250-character text therefore goes out as 202,
                     // 202 and 96 packets.
                     if (vdpPkts.size() > 200) {
                        KeyboardManager.sendPackets(vdpPkts);
                        vdpPkts = new Vector<>();
                     }
                  }
               }

               // The remainder is sent even when it is empty, as with an empty string or a length
               // that is a multiple of 101. The sender passes such an empty batch to
               // sendKeyboardEvents.
               KeyboardManager.sendPackets(vdpPkts);

               return characterCount;
            }
        }.execute(text);
    }
    /**
     * Send a key tap to the VM
     * @param code the code for the key
     * @param shift if shift is pressed
     */
    public void sendKeyTap(final int code, final boolean shift) {
        // Shift here is code 42, the KEY_SHIFT code in ModifierKeyManager, wrapped around the
        // key's press and release.
        if (shift) {
            sendKey(42, true, false);
        }
        sendKey(code, true, false);
        sendKey(code, false, false);
        if (shift) {
            sendKey(42, false, false);
        }

        // Releasing soft modifiers afterwards limits a panel modifier to this one tap.
        releaseAllModifiers();
    }

    /**
     * Set the keyboard layout to input keyboardLayout
     * @param keyboardLayout the number of the layout you want to use
     */
    public void setLayout(final int keyboardLayout) {
        // Stores the id so the layout receiver can reapply it, rebuilds keyMap, then notifies the
        // active panel.
        this.layoutId = keyboardLayout;
        Logger.debug("KeyboardManager", "Set keyboardLayout to ("+ keyboardLayout +")");
        keyMap = KeyMapper.getKeyMap(keyboardLayout);
        if (activePanel != null) {
            activePanel.onLayoutChanged(keyboardLayout);
        }
    }

    /**
     * Sets the listener that receives the key events passed to dispatchKey.
     * @param listener any concrete class that implements onKey(int keyCode, KeyEvent e)
     */
    public void setKeyListener(KeyEventListener listener) {
        keyListener = listener;
    }

    /**
     * When flag has mask 1 set, Caps Lock is synced from mask 4 of metaState. When flag has mask 2
     * set, the long-press timeout becomes eventTime / 1000 using integer division, so 500000 gives
     * 500 and 1500 gives 1. Both masks can be set at once.
     */
    public void updateModifiers(KeyEventState state, int flag) {
        if ((flag & 1) != 0) {
            int metaState = state.metaState;
            if ((metaState & 4) != 0) {
                modifierKeys.setState(ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK, ModifierKeyManager.KeyState.KEY_PRESSED);
            } else {
                modifierKeys.setState(ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK, ModifierKeyManager.KeyState.KEY_NORMAL);
            }
        }

        if ((flag & 2) != 0) {
            setLongPressTimeout(state.eventTime / 1000);
        }
    }

    /**
     * PopupController.setShown does nothing when the panel is already in the requested state.
     */
    public void setPanelShown(KeyboardPanel panel, boolean state) {
        PopupController controller = panels.get(panel);
        controller.setShown(state);
    }

    public void setPanelListener(KeyboardPanel panel, StateChangeListener listener) {
        PopupController controller = panels.get(panel);
        controller.setListener(listener);
    }

    public void setLongPressListener(PanelListener listener) {
        repeater = listener;
    }

    public void setActivePanel(LayoutChangeListener listener) {
        activePanel = listener;
    }

    /**
     * The base PopupController ignores setSticky unless a subclass overrides it.
     */
    public void setPanelLocked(KeyboardPanel panel, boolean state) {
        PopupController controller = panels.get(panel);
        controller.setSticky(state);
    }

    /**
     * Returns true and forgets the event if addPendingEvent recorded it. List.remove drops only
     * the first matching entry, so an event added twice needs two calls.
     */
    public boolean consumeEvent(KeyEvent e) {
        return pendingEvents.remove(e);
    }

    /**
     * Goes through setShown, so the panel's StateChangeListener is notified.
     */
    public void togglePanel(KeyboardPanel panel) {
        setPanelShown(panel, !isPanelShown(panel));
    }

    private BroadcastReceiver layoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.vmware.view.client.android.CHANGE_KEYBOARD_LAYOUT".equals(intent
                    .getAction())) {
                // Pick the layout of key 92 from the intent extra
                String layout = "ja-JP_106/109";
                // A missing extra counts as false, which selects the 101/102 layout name.
                boolean is_106_109 = intent.getBooleanExtra(
                        "com.vmware.view.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", false);
                if(!is_106_109)
                {
                    layout = "ja-JP_101/102";
                }
                // Running setLayout again rebuilds keyMap from KeyMapper with the new layout for
                // key 92, keeping the same layout id.
                KeyMapper.setKeyLayout(92, layout);


                //Reset using new keyMapper on oem_102_key_layout
                setLayout(layoutId);
            }
        }
    };

    public void pausePanel() {
        if (auxPanel != null) {
            auxPanel.clearRemoteFocus();
        }
    }

    public void clearAuxPanel() {
        if (auxPanel != null) {
            auxPanel.resetRemoteFocus();
        }
    }

    /**
     * Releases every pressed modifier key except Caps Lock.
     */
    protected void releaseAllModifiers() {
        // Only keys in KEY_PRESSED are released. Keys in KEY_STICKY_PRESSED and Caps Lock keep
        // their state, and a key-up is sent only for a key whose state actually changed.
        for (int i = 0; i < ModifierKeyManager.ModifierKey.values().length; i += 1) {
            ModifierKeyManager.ModifierKey eachKey = ModifierKeyManager.ModifierKey.values()[i];
            if (eachKey == ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK) {
                continue;
            }

            if (modifierKeys.getState(eachKey) == ModifierKeyManager.KeyState.KEY_PRESSED) {
                modifierKeys.setState(eachKey, ModifierKeyManager.KeyState.KEY_NORMAL);
                sendKey(ModifierKeyManager.getKeyCode(eachKey), false, false);
            }
        }
    }

    /**
     * Returns null when no layout map is loaded or the character has no entry.
     */
    protected KeyMapping lookupKey(Character c) {
        if (keyMap == null) {
            return null;
        }
        return keyMap.get(c);
    }

    public PopupController getPanel(KeyboardPanel panel) {
        return panels.get(panel);
    }

    public ModifierKeyManager getModifierKeys() {
        return modifierKeys;
    }

    /**
     * Both this listener and the long-press listener route into onPanelClick, so a long press
     * repeats the click command.
     */
    protected View.OnClickListener getClickListener() {
        return clickListener;
    }

    public PanelListener getLongPressRepeater() {
        return repeater;
    }

    protected LongPressRepeater getLongPressListener() {
        return longPressListener;
    }

    /**
     * A helper method to send the ctrl+alt+del communication message to VDP.
     */
    public synchronized void sendCtrlAltDelete() {
      // Ctrl and Alt (29 and 56, the KEY_CTRL and KEY_ALT codes) are pressed around a third key in
      // one batch. Afterwards soft modifiers are released and the aux panel's visibility is
      // flipped.
      Vector<VDPKeyboardPacket> vdpPkts = new Vector<>();
      vdpPkts.add(makePacket(0, 29, true));
      vdpPkts.add(makePacket(0, 56, true));
      vdpPkts.add(makePacket(0, 339, true));
      vdpPkts.add(makePacket(0, 339, false));
      vdpPkts.add(makePacket(0, 29, false));
      vdpPkts.add(makePacket(0, 56, false));
      KeyboardManager.sendPackets(vdpPkts);
      releaseAllModifiers();
      togglePanel(KeyboardPanel.AuxIm);
   }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onPanelClick(v);
        }

    };

    private LongPressRepeater longPressListener = new LongPressRepeater() {
        @Override
        public void onRepeat(View v, int counter) {
            onPanelClick(v);
        }
    };

    /**
     * Returns true when the event was consumed, either sent or deliberately swallowed, and false
     * to let Android handle it. Meta state is never forwarded with the key: only the resolved
     * scancode and the up or down direction are sent.
     */
    public boolean onKeyEvent(final int keyCode, KeyEvent event) {
        // Menu is left to Android when its scan code is above the table's F12 entry or when the
        // device reserves the menu key.
        if (keyCode == KeyEvent.KEYCODE_MENU
                && (event.getScanCode() > KeyMapper.g_ANDROID_WINLINUX_SCANCODES[KeyEvent.KEYCODE_F12][1] || DeviceQuirks
                        .getInstance().isMenuKeyReserved())) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // volume keys are not handled here
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) {
            // Caps Lock acts only on key-down, and its key-up is consumed.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // consume UP
                return true;
            }
            ModifierKeyManager.KeyState state = modifierKeys.getState(ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK) ;
            // In either of these two combinations the tracked state disagrees with the event's
            // caps flag, and the press is consumed without toggling or sending anything.
            if (state == ModifierKeyManager.KeyState.KEY_PRESSED && !event.isCapsLockOn()
                    || state == ModifierKeyManager.KeyState.KEY_NORMAL && event.isCapsLockOn()) {
                return true;
            }
            // Otherwise the local state flips, and a press and release of code 58, the
            // KEY_CAPS_LOCK code, is sent.
            CapsLockKey.toggleCapsLock(this);
            sendKey(58, true, false);
            sendKey(58, false, false);

            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_EISU) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // consume UP
                return true;
            }

            // The code is sent only when layout 96 is active. On other layouts the key is consumed
            // without sending anything, and the same holds for KANA below.
            if (layoutId == 96) {
                sendKey(241, true, false);
                sendKey(241, false, false);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_KANA) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // consume UP
                return true;
            }

            if (layoutId == 96) {
                sendKey(242, true, false);
                sendKey(242, false, false);
            }
            return true;
        }

        // On Chrome OS these exact meta-state values, and key codes 68 and 72 with the specific
        // states below, are left to the system.
        if (Utility.isChromeOs()) {
            int metaState = event.getMetaState();
            if (metaState == 2097186) {
                return false;
            }

            switch (keyCode) {
                case 68:
                    if (metaState == 2097152) {
                        return false;
                    }
                    break;
                case 72:
                    if (metaState == 2097202) {
                        return false;
                    }
                    break;

                default:
                    break;
            }
        }

        // The table is indexed by key code, so any code past its end is not handled here.
        if (keyCode >= KeyMapper.g_ANDROID_WINLINUX_SCANCODES.length) {
            return false;
        }

        int scancode = -1;
        int unicodeChar = 0;
        char[] chars = null;
        try {
            // Character.toChars throws IllegalArgumentException for any value that is not a valid
            // code point. The catch then clears both values so only the label path is tried.
            unicodeChar = event.getUnicodeChar();
            chars = Character.toChars(unicodeChar);
        } catch (Exception e) {
            Logger.errorWithThrowable("KeyboardManager", "Exception in getting character from key event", e);
            chars = null;
            unicodeChar = 0;
        }
        // The map is looked up only when the character fits in one char. Characters that need a
        // surrogate pair skip this step.
        if(unicodeChar > 0 && chars != null)
        {
            if(chars.length == 1 && keyMap != null)
            {
                //Perform lookup in keyMap
                KeyMapping vdpKey = keyMap.get(chars[0]);
                if(vdpKey != null)
                {
                    scancode = vdpKey.keyCode;
                }
            }
        }

        // The first fallback is the display label through keyMap. Failing that, column 1 of the
        // scan code table is used for a non-negative key code, and a negative code leaves -1.
        if(scancode == -1)
        {
            char labelChar = event.getDisplayLabel();
            KeyMapping vdpKey = null;
            if (labelChar != (char)0x00 && keyMap != null)
            {
                vdpKey = keyMap.get(labelChar);
            }
            if(vdpKey != null)
            {
                scancode = vdpKey.keyCode;
            }
            else if (keyCode >= 0)
            {
                scancode = KeyMapper.g_ANDROID_WINLINUX_SCANCODES[keyCode][1];
            }
        }

        // Numpad keys always take their table entry, even when their character was found in
        // keyMap.
        if (keyCode >= KeyEvent.KEYCODE_NUM_LOCK && keyCode <= KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN) {
            scancode = KeyMapper.g_ANDROID_WINLINUX_SCANCODES[keyCode][1];
        }

        // if hardware keyboard is used, direct mapping is needed.
        if (keyCode == 0 || scancode == -1 || (keyCode == KeyEvent.KEYCODE_MENU && scancode != event.getScanCode())) {
            scancode = event.getScanCode();
        }

        if (scancode <= -1) {
            // Ignore unmapped keys
            return false;
        }
        final boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);

        // Only these three scancodes are remembered, so releaseModifiers can undo them later.
        if (scancode == 15) {
            tabPressed = isDown;
        } else if (scancode == 56) {
            altPressed = isDown;
        } else if (scancode == 312){
            altGrPressed = isDown;
        }
        sendKey(scancode, isDown, false);

        // Soft modifiers are released after every event, down or up, so a panel modifier applies
        // to a single key event.
        releaseAllModifiers();

        return true;
    }
    
    /**
     * Returns true if at least one panel was visible. The repeater's onHide runs once for each
     * panel that was hidden.
     */
    public boolean hideAllPanels() {
        boolean hidden = false;
        for (KeyboardPanel panel : KeyboardPanel.values()) {
            if (!isPanelShown(panel)) {
                continue;
            }
            setPanelShown(panel, false);
            if (repeater != null) {
             repeater.onHide();
            }
            hidden = true;
        }
        return hidden;
    }

    public void addPendingEvent(KeyEvent e) {
        pendingEvents.add(e);
    }

    /*
     * Releases Tab, Alt and AltGr if they were left pressed.
     */
    public void releaseModifiers() {
        // Each key-up is sent once and its flag is then cleared, so a repeated call sends nothing.
        if (tabPressed) {
            sendKey(15, false, false);
            tabPressed = false;
        }
        if (altPressed) {
            sendKey(56, false, false);
            altPressed = false;
        }
        if (altGrPressed) {
            sendKey(312, false, false);
            altGrPressed = false;
        }
    }
    public boolean isPanelShown(KeyboardPanel panel) {
        PopupController controller = panels.get(panel);
        return controller.isShowing();
    }

    /**
     * A showing function key panel is hidden first. Since refresh reshows only panels that are
     * currently showing, that panel stays hidden while the others are re-shown.
     */
    public void refreshPanels() {
        PopupController panelController = panels.get(KeyboardPanel.FunctionKey);
        boolean specialState = panelController.isShowing();
        if (specialState) {
            panelController.toggle();
        }
        for (PopupController controller : panels.values()) {
            controller.refresh();
        }
    }

    /**
     * The key listener sees every key first. Back key-up returns true only when some panel was
     * hidden, so otherwise Back passes through to Android.
     */
    protected boolean dispatchKey(int keyCode, KeyEvent event) {
        if (keyListener != null) {
            keyListener.onKey(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return hideAllPanels();
        }

        return false;
    }

    public void updateArrowPanel() {
        // Calls hidePopup and showPopup directly, bypassing the StateChangeListener notifications.
        if (isPanelShown(KeyboardPanel.ArrowKey)) {
            arrowPanel.hidePopup();
            arrowPanel.showPopup();
        }
    }

    public void resetAuxPanel() {
        // Uses setShown, so the listener receives onHidden and then onShown.
        if (isPanelShown(KeyboardPanel.AuxIm)) {
            setPanelShown(KeyboardPanel.AuxIm, false);
            setPanelShown(KeyboardPanel.AuxIm, true);
        }
    }

    /**
     * Stops the current key event sender thread and starts a new one.
     */
    public void restartSender() {
        // shutdown makes the old thread exit at its next semaphore wake-up. Batches still queued
        // in the old sender are not carried over to the new one.
        keySender.shutdown();
        keySender = new KeyEventSender();
        keySender.start();
    }
}
