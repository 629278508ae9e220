package com.vmware.view.client.android.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewFlipper;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.cdk.Util;
import com.vmware.view.client.android.keyboard.KeyboardManager.KeyboardPanel;
import com.vmware.view.client.android.keyboard.KeyboardManager.PanelListener;
import com.vmware.view.client.android.keyboard.ModifierKeyManager.KeyState;
import com.vmware.view.client.android.keyboard.ModifierKeyManager.ModifierKey;
import com.vmware.view.client.android.keyboard.MonitoredEditText.EditTextCallback;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.settings.DeviceQuirks;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 *  An Auxiliary Input Method Keyboard allows the user to use whatever soft
 *  input method they had installed and type into a text view. The text
 *  events are captured by the EditText viewgroup and we do not have to
 *  construct our own key layouts.
 *
 * It can also support a local input mode. In this mode, the user can use the
 * Android OS's soft input edittext to input the text, then send them to the
 * remote side.
 */

public class AuxImKeyboard extends PopupController
        implements ModifierKeyViewProvider,
                   View.OnClickListener,
                   MonitoredEditText.EditTextListener,
                   KeyboardManager.LayoutChangeListener
{

    /**
     * Caret offset at which arrow keys go to the remote side instead of moving the caret in a
     * short-lived field. Both selection ends must equal it.
     */
    private static final int CURSOR_START = 1;

    /**
     * Values held by mode. Only showRemoteMode and showLocalMode switch between them, and each
     * calls flipper.showNext exactly once.
     */
    public static int MODE_REMOTE = 0;
    public static int MODE_LOCAL = 1;

    /* The keyboard has two modes of entry. One that sends your input
     * directly to the remote side. The other takes your input first into a
     * local text field.
     */
    private int mode = MODE_REMOTE;

    private Context context;
    private InputMethodManager inputMethodManager;

    private ViewGroup container;
    private ViewFlipper flipper;
    private MonitoredEditText remoteText;
    private MonitoredEditText localText;
    private int inputType;
    private View koenimeKey;
    private Map<ModifierKeyManager.ModifierKey, View> keyViews = new HashMap<>();

    // Whether remoteWatcher is attached to remoteText
    private boolean watchingText = false;
    /**
     * Snapshot of remoteText taken in beforeTextChanged. sendTextDiff compares the new text
     * against it, so it must be set before onTextChanged runs.
     */
    private CharSequence previousText;

    /**
     * ENTER debounce state: the flags and event time of the last ENTER accepted on remoteText.
     */
    private int lastFlags = 0;
    private long lastEventTime = 0;

    /*
     * Delayed messages: 1001 shows the soft keyboard for the current mode,
     * 1002 finishes hiding the keyboard container.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                {
                    // This runs 500ms after showPopup, so it reads the mode current at that time,
                    // not the one when the message was posted.
                    if (mode == MODE_REMOTE) {
                        inputMethodManager.showSoftInput(remoteText, 0);
                    } else if (mode == MODE_LOCAL) {
                        inputMethodManager.showSoftInput(localText, 0);
                    }
                    break;
                }
                case 1002:
                {
                    // Posted 300ms after hidePopup everywhere except Chrome OS. A later showPopup
                    // removes a pending 1002.
                    container.setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }
        }
    };

    private TextWatcher localWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) return;
            // We send local input text right away when user type ENTER key in OS keyboard.
            String curText = localText.getBufferedText().toString();
            // Reads the field's buffered text rather than s. Only a trailing newline sends
            // anything, so text typed without ENTER stays in the field.
            int len = curText.length();
            if (len !=0 && (curText.charAt(len - 1) == '\n')) {
                // A lone newline means the field was empty when ENTER came, so a plain ENTER is
                // sent instead of empty text.
                if (len > 1) {
                    // remove the ending "\n" that the keyboard appended for ENTER.
                    String text = curText.subSequence(0, len - 1).toString();
                    manager.typeText(text);
                } else {
                    // Send a regular ENTER key (scan code 28) instead
                    manager.sendKeyTap(28, false);
                }
                // Cleared after either branch, so the same newline is not seen again on the next
                // change.
                localText.clearBufferedText();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // Not used.
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not used.
        }

    };

    /**
     * Shared by remoteText and localText, and the view id decides how ENTER is handled. Returning
     * true consumes the event so the field never sees it.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Logger.debug("AuxImKeyboard", "mBufferKeyListener receive " + event);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (v instanceof MonitoredEditText) {
                    MonitoredEditText mMonitoredV = (MonitoredEditText) v;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        int len = mMonitoredV.getBufferedText().length();
                        switch (v.getId()) {
                            case R.id.auximkb_text:
                                if (Utility.needsEnterKeyDebounce()) {
                                    // Ignore an ENTER whose flags differ from the
                                    // previous one seen less than 200ms ago.
                                    int flags = event.getFlags();
                                    long evTime = event.getEventTime();

                                    // Equal flags within 200ms still pass. Example: an ENTER at
                                    // 1000ms with flags 8 after one at 950ms with flags 0 is
                                    // dropped, and lastFlags and lastEventTime keep the earlier
                                    // values.
                                    if (flags != lastFlags && evTime - lastEventTime < 200) {
                                        // Consume this event without sending it out
                                        return true;
                                    }
                                    lastFlags = flags;
                                    lastEventTime = evTime;
                                }
                                // send Enter tap as key event
                                manager.sendKeyTap(28, false);
                                // Detaching and re-attaching the watcher clears remoteText's
                                // buffer, so the next diff starts from empty text.
                                stopWatching(mMonitoredV);
                                focusAndWatch(context, mMonitoredV);
                            break;
                            case R.id.auximkb_localinput:
                                if (len > 0) {
                                    // send input text to server
                                    sendLocalInput();
                                } else {
                                    // send Enter tap as key event
                                    manager.sendKeyTap(28, false);
                                }
                            break;
                            default:
                               break;

                        }
                        mMonitoredV.clearFocus();
                        mMonitoredV.requestFocus();

                        // Skip the default processing.
                        return true;
                    } else if(keyCode == KeyEvent.KEYCODE_DEL) {
                        // With text in the buffer the field deletes a char itself and the event is
                        // also queued with the manager. With an empty buffer the backspace goes
                        // straight to the remote side.
                        if (mMonitoredV.getBufferedText().length() > 0) {
                            // delete char
                            manager.addPendingEvent(event);
                        } else {
                            // send Backspace (scan code 14) as key event
                            manager.sendKeyTap(14, false);
                            // Skip default processing, since the backspace is already consumed.
                            return true;
                        }
                    } else if (mMonitoredV.isShortLived() &&
                               (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) &&
                               mMonitoredV.getSelectionStart() == CURSOR_START &&
                               mMonitoredV.getSelectionEnd() == CURSOR_START) {

                        /* With the cursor at its start position, arrow keys
                         * are sent to the remote side as arrow key scan codes.
                         */
                        int hwButton = -1;
                        // The enclosing condition admits only the four DPAD keys, so hwButton
                        // never stays -1 when sent.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                hwButton= 336;
                                break;

                            case KeyEvent.KEYCODE_DPAD_UP:
                                hwButton= 328;
                                break;

                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                hwButton= 331;
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                hwButton= 333;
                                break;
                            default:
                                break;
                        }

                        manager.sendKeyTap(hwButton, false);
                        return true;

                    } else if (R.id.auximkb_localinput == v.getId() &&
                               keyCode >= KeyEvent.KEYCODE_NUM_LOCK &&
                               keyCode <= KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN) {
                        // Numpad keys in the local field are queued with the manager but still
                        // return false, so the field also receives them.
                        manager.addPendingEvent(event);
                    }
                }
            }

            // Pass other key events
            // through to the system input method.

            return false;
        }
    };

    private TextWatcher remoteWatcher =
            new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Insertions at offset 0 that replace nothing are not forwarded. Every other
                    // change is compared against previousText.
                    if (start != 0 || before != 0 || count < 0) {
                        sendTextDiff(s, start, before, count);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    // Record the previous text before the change, so we can later diff it
                    // against the new text to send the appropriate keystrokes.
                    previousText = new String(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Not used.
                }
            };

    /**
     * Views are not looked up here. setupViews must run before any method that touches remoteText,
     * flipper or inputMethodManager.
     */
    AuxImKeyboard(
            Context context,
            KeyboardManager manager,
            ViewGroup container)
    {
        super(manager);
        this.context = context;
        this.container = container;
    }

    /**
     * Example: a key at window y 900 with a popup height of 300 places the popup's top at y 600,
     * so its bottom meets the key's top.
     */
    private void positionFunctionPopup() {

        View anchor = container.findViewById(R.id.keyid_auxim_fn);

        /*
         * Position the popup directly above the function key, using
         * window coordinates of the key.
         */
        int loc[] = new int[2];
        anchor.getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1];

        FunctionKeyPopup fnPopup = (FunctionKeyPopup) manager.getPanel(KeyboardPanel.FunctionKey);

        y -= fnPopup.getPopupWindow().getHeight();

        fnPopup.updatePosition(x, y);
    }

    /**
     * Send the keystrokes that will transform oldText into newText.
     *
     */
    private void sendTextDiff(CharSequence s, int start, int before, int count) {

        String oldText;
        Vector<VDPKeyboardPacket> packets = new Vector<VDPKeyboardPacket>();
        String newText = s.toString();
        String textToType = null;
        oldText = previousText.toString();

        /* If the strings differ at all, the only things we're going to
         * do is either send the unique second half of the string
         * (newText), or send a bunch of deletes to remove the tail part.
         *
         * First determine if any chars were removed.
         */

        if (newText.startsWith(oldText)) {
            // Catches common case where text is simply appended.
            textToType = newText.substring(oldText.length());
        } else if (!oldText.startsWith(newText)) {
            // Remove the different part of the old string and append the new string
            int newLen = newText.length();
            int oldLen = oldText.length();

            // The backspaces cover the old string from the first differing char onward. Example:
            // old "cat", new "cut" differ at index 1, so two backspaces remove "at" and "ut" is
            // typed.
            int num = Math.min(newLen, oldLen);
            int diffIndx = 0;
            for (; diffIndx < num; diffIndx++) {
                if (newText.charAt(diffIndx) != oldText.charAt(diffIndx)) {
                    break;
                }
            }
            String oldDiff = oldText.substring(diffIndx);
            textToType = newText.substring(diffIndx);
            for (int i = 0; i < oldDiff.length(); i++) {
                // Backspace scan code
                packets.addAll(pressKeyPackets(14));
            }
        } else {
            /* Your last edit changed the string from ABC to AB, so
             * remove the end.
             */
            for (int i = 0; i < oldText.length()
                    - newText.length(); i++) {
                // Backspace scan code
                packets.addAll(pressKeyPackets(14));
            }
        }

        /*
         * Now that we've removed any chars that we need to, we can send
         * the new string.
         */
        ModifierKeyManager keys = manager.getModifierKeys();
        // Set when any modifier other than Caps Lock is pressed. It makes every char take the
        // plain path below, with no shift press around it.
        boolean modifier_key = false;

        for (int i = 0; i < ModifierKeyManager.ModifierKey.values().length; i++) {
            ModifierKeyManager.ModifierKey mod =
                    ModifierKeyManager.ModifierKey.values()[i];
            KeyState mstate = keys.getState(mod);

            /*
             * We need to not toggle shift off if it's already pressed.
             */
            if (mstate == KeyState.KEY_PRESSED &&
                mod != ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK)
            {
                modifier_key = true;
            }
        }

        // textToType is still null when the text only shrank, so only the backspaces go out.
        for (int curInput = 0; textToType != null && curInput < textToType.length(); curInput++) {

            Character letter = textToType.charAt(curInput);
            KeyboardManager.KeyMapping lookup = manager.lookupKey(letter);

            if (lookup != null) {

                KeyState caps_lock_state =
                    keys.getState(ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK);

                // Shifted chars get shift held around them unless Caps Lock is on and the char is
                // A-Z. With Caps Lock on, "A" goes unshifted while "!" still gets shift.
                if (lookup.shift == true && modifier_key == false) {
                    if (caps_lock_state != KeyState.KEY_PRESSED ||
                            (caps_lock_state == KeyState.KEY_PRESSED &&
                             (letter < 'A' || letter > 'Z')))
                    {
                        /* Hold shift (scan code 42) while doing the keypress.
                         */
                        packets.add(createKeyPacket(0, 42, true));
                        packets.addAll(pressKeyPackets(lookup.keyCode));
                        packets.add(createKeyPacket(0, 42, false));
                    } else {

                        /* If we don't release shift, the capital letters
                         * won't be capitalized, you get lower case.
                         */
                        packets.add(createKeyPacket(0, 42, false));
                        packets.addAll(pressKeyPackets(lookup.keyCode));
                    }
                } else {
                    /* Ensure that shift is released to prevent having a
                     * mix of upper and lower case text.
                     */
                    packets.add(createKeyPacket(0, 42, false));
                    packets.addAll(pressKeyPackets(lookup.keyCode));
                }
            } else {
                // Space, Enter and Tab are sent as scan codes
                if (letter == ' ') {
                    packets.addAll(pressKeyPackets(57));
                } else if (letter == '\n') {
                    packets.addAll(pressKeyPackets(28));
                } else if (letter == '\t') {
                    packets.addAll(pressKeyPackets(15));
                } else {
                    // Chars with no key mapping go as character packets (type 1) that carry the
                    // char value rather than a scan code.
                    packets.addAll(charPackets(letter));
                }
            }

            // Checked after each char, so a batch ends just past 200 packets. Backspaces queued
            // before the loop go out with the first batch.
            if (packets.size() > 200) {
                sendPackets(packets);
                packets.clear();
            }
        }
        sendPackets(packets);
        // Modifiers are released once, after all packets have been sent, not per char.
        manager.releaseAllModifiers();
    }

    /**
     * Attaches remoteWatcher and clears the buffer only when not already watching, so repeated
     * calls are harmless. watchingText is a single flag and the watcher is always remoteWatcher.
     * Focus is requested here only when a hardware keyboard is present.
     */
    private void focusAndWatch(Context context, MonitoredEditText textView) {

        if (hasHardKeyboard(context)) {
            textView.setFocusableInTouchMode(true);
            textView.requestFocus();
        }
        if (!watchingText) {
            watchingText = true;
            textView.clearBufferedText();
            textView.addTextChangedListener(remoteWatcher);
        }
    }

    /**
     * Returns whether the watcher was attached. resetRemoteFocus uses this to re-attach only in
     * that case.
     */
    private boolean stopWatching(MonitoredEditText textView) {
        if(!watchingText) {
            return false;
        }

        textView.removeTextChangedListener(remoteWatcher);
        watchingText = false;
        return true;
    }

    private VDPKeyboardPacket createKeyPacket(int type, int keyCode, boolean down) {
        return new VDPKeyboardPacket(type, keyCode, down);
    }

    // Key press and release packets (packet type 0)
    private Vector<VDPKeyboardPacket> pressKeyPackets(int keyCode) {
        Vector<VDPKeyboardPacket> packets = new Vector<VDPKeyboardPacket>(2);
        packets.add(createKeyPacket(0, keyCode, true));
        packets.add(createKeyPacket(0, keyCode, false));
        return packets;
    }

    // Character press and release packets (packet type 1)
    private Vector<VDPKeyboardPacket> charPackets(int keyCode) {
        Vector<VDPKeyboardPacket> packets = new Vector<VDPKeyboardPacket>(2);
        packets.add(createKeyPacket(1, keyCode, true));
        packets.add(createKeyPacket(1, keyCode, false));
        return packets;
    }

    /**
     * True when input has at least one bit of flags and no bit outside them. Example: flags 0b0110
     * gives true for 0b0100, false for 0b0101 and false for 0.
     */
    private boolean hasOnlyFlags(int input, int flags) {
        if ((input & flags) == 0) {
            return false;
        }
        input = input & (~flags);
        if (input == 0) {
            return true;
        }
        return false;
    }

    // Shift key packets (scan code 42) are sent on their own
    private void sendPackets(Vector<VDPKeyboardPacket> packets) {
        Vector<VDPKeyboardPacket> keyPackets = new Vector<VDPKeyboardPacket>();
        for (VDPKeyboardPacket packet :  packets) {
            if (packet.mCode == 42 &&
                    packet.mType == 0) {
                // Pending non-shift packets are sent first so the shift packet keeps its place.
                // Example: [a, shift, b] goes out as [a], [shift], [b].
                if (keyPackets.size() > 0) {
                    KeyboardManager.sendPackets(keyPackets);
                }

                Vector<VDPKeyboardPacket> shiftPackets =
                    new Vector<VDPKeyboardPacket>();
                shiftPackets.add(packet);
                KeyboardManager.sendPackets(shiftPackets);

                keyPackets = new Vector<VDPKeyboardPacket>();
            } else {
                keyPackets.add(packet);
            }
        }
        if (keyPackets.size() > 0) {
            KeyboardManager.sendPackets(keyPackets);
        }
    }

    /**
     * Sends whatever is buffered, even if empty. The ENTER path calls this only for a non-empty
     * buffer, while the send button calls it every time.
     */
    private void sendLocalInput() {
        // Get text and send it to peer
        String curText = localText.getBufferedText().toString();
        manager.typeText(curText);
        // clear input text
        localText.clearBufferedText();
    }

    /**
     * True only when a hardware keyboard is attached and not hidden.
     */
    private boolean hasHardKeyboard(Context c) {
        return (c.getResources().getConfiguration().hardKeyboardHidden ==
                Configuration.HARDKEYBOARDHIDDEN_NO);
    }

    /**
     * In remote mode, re-attaches the text watcher to the remote text field
     * if it was attached.
     */
    synchronized public void resetRemoteFocus() {
        // Re-attaching clears remoteText's buffer, so the next edit is compared against empty
        // text.
        if (mode != MODE_REMOTE || remoteText == null) return;
        if (stopWatching(remoteText)) {
            focusAndWatch(context, remoteText);
        }
    }

    /**
     * Must run once before the popup is shown or hidden. Without a flipper only the remote field
     * exists, and the method returns after showing the soft keyboard, leaving the key buttons and
     * keyViews unset.
     */
    public void setupViews() {
        /* Used to switch between hardware and software input.
         */
        flipper = (ViewFlipper) container.findViewById(R.id.auximkb_flipper);

        remoteText = (MonitoredEditText) container.findViewById(R.id.auximkb_text);
        inputType = remoteText.getInputType();
        remoteText.setOnKeyListener(keyListener);
        remoteText.setKeyMonitoring(true);
        remoteText.setEditTextListener(this);

        if (flipper == null) {
            remoteText.requestFocus();
        } else {
            localText = (MonitoredEditText) flipper
                                    .findViewById(R.id.auximkb_localinput);
            localText.setOnKeyListener(keyListener);
            // Removing first keeps localWatcher attached only once if setupViews runs again.
            localText.removeTextChangedListener(localWatcher);
            localText.addTextChangedListener(localWatcher);
            localText.setEditTextCallback(new EditTextCallback() {

                @Override
                public void onEmptyForwardDelete() {
                }

                @Override
                public void onEmptyBackspace() {
                    // Backspace scan code
                    manager.sendKeyTap(14, false);
                }
            });
            localText.setKeyMonitoring(true);
            if (!Utility.isChromeOs()) {
                // Disable input suggestions
                localText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            // Disable word wrap mode so we don't need implement horizontal scroll for non-complete line
            localText.setHorizontallyScrolling(false);
            localText.setEditTextListener(this);

            if (DeviceQuirks.getInstance().isShieldTv()
                    && SharedPreferencesUtil.isThinClientModeActive(context)) {
                // In Shield TV thin client mode, focusing the input field must not
                // pop up the software keyboard.
                localText.setShowSoftInputOnFocus(false);
            }
        }

        manager.setActivePanel(this);

        //Get a handle to the inputMethodManager, so we can properly configure it.
        inputMethodManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs for both layouts, so remoteText is watched even while local mode is shown.
        focusAndWatch(context, remoteText);

        if (flipper == null) {
            inputMethodManager.showSoftInput(remoteText, 0);
            return;
        }

        /*
         * Set up the key buttons and their listeners.
         */
        View tab_button = container.findViewById(R.id.keyid_tab);
        View esc_button = container.findViewById(R.id.keyid_esc);
        View del_button = container.findViewById(R.id.keyid_del);
        koenimeKey = container.findViewById(R.id.keyid_koenime);

        View left_ctrl = container.findViewById(R.id.keyid_left_ctrl);
        View shift = container.findViewById(R.id.keyid_left_shift);
        View alt = container.findViewById(R.id.keyid_left_alt);
        View winkey = container.findViewById(R.id.keyid_winkey);
        View capsLock = container.findViewById(R.id.keyid_caps_lock);

        // Tab 15, Esc 1, Delete 339, koenime 312 (scan codes)
        View.OnClickListener onClickListener  = manager.getClickListener();
        tab_button.setOnClickListener(onClickListener);
        tab_button.setTag(new ModifierKeyHandler(15, manager));
        esc_button.setOnClickListener(onClickListener);
        esc_button.setTag(new KeyPressCommand(1, manager));
        del_button.setOnClickListener(onClickListener);
        del_button.setTag(new KeyPressCommand(339, manager));
        koenimeKey.setOnClickListener(onClickListener);
        KeyPressCommand key = new KeyPressCommand(312, manager);
        koenimeKey.setTag(key);

        left_ctrl.setOnClickListener(onClickListener);
        left_ctrl.setTag(new ModifierKeyToggle(ModifierKey.KEY_CTRL, manager));
        shift.setOnClickListener(onClickListener);
        shift.setTag(new ModifierKeyToggle(ModifierKey.KEY_SHIFT, manager));
        alt.setOnClickListener(onClickListener);
        alt.setTag(new ModifierKeyToggle(ModifierKey.KEY_ALT, manager));
        winkey.setOnClickListener(onClickListener);
        winkey.setTag(new ModifierKeyToggle(ModifierKey.KEY_WINKEY, manager));

        capsLock.setOnClickListener(onClickListener);
        capsLock.setTag(new CapsLockKey(ModifierKey.KEY_CAPS_LOCK, manager));

        del_button.setOnLongClickListener(manager.getLongPressListener());

        View fnKey = container.findViewById(
                R.id.keyid_auxim_fn);
        View arrowKey = container.findViewById(
                R.id.keyid_arrowkey);
        View setRemoteInput = container.findViewById(R.id.keyid_inputmode_key);
        View setLocalInput = container.findViewById(R.id.keyid_inputmode_local);
        View sendToServer = container.findViewById(R.id.keyid_localinput_send);
        View cadKey = container.findViewById(R.id.keyid_cad);

        fnKey.setOnClickListener(this);
        arrowKey.setOnClickListener(this);
        setRemoteInput.setOnClickListener(this);
        setLocalInput.setOnClickListener(this);
        sendToServer.setOnClickListener(this);
        cadKey.setOnClickListener(this);

        // Keep a list of keys and add listener
        keyViews.put(ModifierKeyManager.ModifierKey.KEY_CTRL, left_ctrl);
        keyViews.put(ModifierKeyManager.ModifierKey.KEY_SHIFT, shift);
        keyViews.put(ModifierKeyManager.ModifierKey.KEY_ALT, alt);
        keyViews.put(ModifierKeyManager.ModifierKey.KEY_WINKEY, winkey);
        keyViews.put(ModifierKeyManager.ModifierKey.KEY_CAPS_LOCK, capsLock);

        manager.getModifierKeys().addListener(this);

        View fnkeys_layout = container.findViewById(R.id.linearlayout_fnkeys);
        View pageup_button = container.findViewById(R.id.keyid_pageup);
        View pagedown_button = container.findViewById(R.id.keyid_pagedown);
        View home_button = container.findViewById(R.id.keyid_home);

        // These keys are hidden in this layout; the F keys are reached through the function key
        // popup.
        fnkeys_layout.setVisibility(View.GONE);
        pageup_button.setVisibility(View.GONE);
        pagedown_button.setVisibility(View.GONE);
        home_button.setVisibility(View.GONE);
    }

    public void clearRemoteFocus() {
        if (remoteText != null) remoteText.clearFocus();
    }

    /**
     * Display the remote input widget. Strings you type get sent
     * directly to the remote side.
     */
    protected void showRemoteMode() {
        // The early return keeps mode and the flipper in step, since showNext only runs on a real
        // switch.
        if (mode == MODE_REMOTE) return;
        flipper.showNext();
        mode = MODE_REMOTE;
        remoteText.requestFocus();
    }

    /**
     * Display the local input widget. The user can send multiple
     * words/sentences at one time when you click the send button.
     */
    protected void showLocalMode() {
        if (mode == MODE_LOCAL) return;
        // Held modifiers are released when entering local mode; leaving local mode does not
        // release them.
        manager.releaseAllModifiers();
        flipper.showNext();
        mode = MODE_LOCAL;
        localText.requestFocus();

        // If we have another popup open, then stomp it so it doesn't
        // show up on the local side.
        if (manager.isPanelShown(KeyboardManager.KeyboardPanel.ArrowKey)) {
            manager.setPanelShown(KeyboardManager.KeyboardPanel.ArrowKey, false);
        }
        if (manager.isPanelShown(KeyboardManager.KeyboardPanel.FunctionKey)) {
            manager.setPanelShown(KeyboardManager.KeyboardPanel.FunctionKey, false);
        }
    }

    /**
     * False lets the focused field handle the key; true means the manager consumed it. Every key
     * goes to dispatchKey first, BACK returns its result, and the local field always gets the key.
     */
    @Override
    public boolean handleKeyEvent(View v, int keyCode, KeyEvent event) {
        boolean ret = manager.dispatchKey(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ret;
        }

        if (v.getId() == R.id.auximkb_localinput) {
            return false;
        }

        int state = event.getMetaState();
        int code = event.getKeyCode();

        switch (code) {
            case KeyEvent.KEYCODE_DEL:
                // With text buffered, DEL is left to the field, and the watcher turns the deletion
                // into backspaces. With an empty buffer it falls through to onKeyEvent.
                if (remoteText.getBufferedText().length() > 0) {
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Reset focus, since this is a key the text editor handles.
                resetRemoteFocus();
                return false;
            // These keys always go to manager.onKeyEvent, whatever the meta state.
            case KeyEvent.KEYCODE_NUMPAD_DOT:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
                break;
            default:
                if (Utility.isChromeOs()) {
                    // On Chrome OS, Num Lock alone does not count as meta state.
                    state &= ~KeyEvent.META_NUM_LOCK_ON;
                }

                // Shift or Caps Lock alone still lets the field buffer the char, so a shifted "A"
                // arrives as text. Any other meta state, such as Ctrl, sends the key through
                // onKeyEvent.
                if (state == 0) {
                    // We are not a command and have no state, so let the soft ime
                    // buffer this input.
                    return false;
                } else if (hasOnlyFlags(state,
                        KeyEvent.META_CAPS_LOCK_ON | KeyEvent.META_SHIFT_RIGHT_ON
                                | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON)) {
                    return false;
                }
                break;
        }

        ret = manager.onKeyEvent(keyCode, event);
        // Shift keys are passed to onKeyEvent but still return false, so the field also sees them.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
               return false;
            default :
               break;
        }
        return ret;
    }

    @Override
    public View getModifierView(ModifierKey key) {
        return keyViews.get(key);
    }

    @Override
    public void onLayoutChanged(int layoutId) {
        // koenimeKey is null until setupViews has run with a flipper.
        if (koenimeKey == null) return;

        if (layoutId == 96) {
            // Show koenime key only for layout 96
            koenimeKey.setVisibility(View.VISIBLE);
        } else {
            koenimeKey.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void hidePopup() {
        // Re-attaching the watcher below clears the remote buffer, so text typed before hiding is
        // not compared again later. On Chrome OS the container hides at once; elsewhere it hides
        // 300ms later via message 1002.
        inputMethodManager.hideSoftInputFromWindow(
                remoteText.getWindowToken(), 0);
        if (Utility.isChromeOs()) {
            container.setVisibility(View.GONE);
        }

        stopWatching(remoteText);
        focusAndWatch(context, remoteText);
        // Only in remote mode; local mode releases modifiers when it is entered.
        if (mode == MODE_REMOTE) {
            manager.maybeReleaseModifiers();
        }

        if (!Utility.isChromeOs()) {
            // Hide the container after a delay.
            Message msg = handler.obtainMessage(1002);
            handler.sendMessageDelayed(msg, 300);
        }
    }

    @Override
    public void setShown(boolean show) {
        super.setShown(show);
        // The display size stays locked while the keyboard is shown.
        DisplayLayout.getInstance().sizeLocked = show;

        // If the keyboard is closed, we need to close any popups too
        FunctionKeyPopup fnPopup = (FunctionKeyPopup)manager.getPanel(
                                           KeyboardManager.KeyboardPanel.FunctionKey);

        if (!show && fnPopup.isShowing()) {
            fnPopup.setShown(false);
        }
    }

    @Override
    public void setSticky(boolean value) {
        // The saved inputType means suggestions on, and adding the password variation turns them
        // off. Local mode ignores this.
        if (mode != MODE_REMOTE) {
            return;
        }

        // true matches the saved type and false matches anything else, so only a mismatch changes
        // the field.
        if (value == (remoteText.getInputType() == inputType)) {
            return;
        }

        Logger.debug("AuxImKeyboard", "Set keyboard suggestion bar visible:" + value);
        if (value) {
            remoteText.setInputType(inputType);
        } else {
            remoteText.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        remoteText.requestFocus();
    }


    @Override
    protected void showPopup() {
        handler.removeMessages(1002);
        container.setVisibility(View.VISIBLE);
        focusAndWatch(context, remoteText);

        if (mode == MODE_REMOTE) {
            remoteText.requestFocus();
        } else if (mode == MODE_LOCAL) {
            localText.requestFocus();
        }

        boolean external = false;
        // With a QWERTY hardware keyboard, the soft keyboard is not shown.
        if (context.getResources().getConfiguration().keyboard
                == Configuration.KEYBOARD_QWERTY) {
            external = true;
        }

        // The soft keyboard is requested 500ms after the container is shown, and not at all with a
        // QWERTY keyboard.
        if (!external) {
            Message msg = handler.obtainMessage(1001);
            handler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tap counts as user activity and closes any open aux panel before acting.
        Util.updateLastUserActivityTimestampInSeconds();

        manager.clearAuxPanel();

        switch (v.getId()) {
            case R.id.keyid_auxim_fn:
            {
                // popup function key window
                KeyboardPanel panel = KeyboardPanel.FunctionKey;
                FunctionKeyPopup fnPopup = (FunctionKeyPopup) manager
                        .getPanel(panel);

                fnPopup.toggle();
                if (fnPopup.isShowing()) {
                    positionFunctionPopup();
                }

                // The height is read whether the popup was just shown or hidden, and goes to the
                // long-press repeater along with the new shown state.
                int height = fnPopup.getPopupWindow().getHeight();

                PanelListener listener = manager.getLongPressRepeater();
                if (listener != null) {
                    if (manager.isPanelShown(panel)) {
                        listener.onShow(height);
                    } else {
                        listener.onHide();
                    }
                }
            }
            break;
            case R.id.keyid_arrowkey:
            {
                manager.togglePanel(KeyboardPanel.ArrowKey);
            }
            break;
            case R.id.keyid_inputmode_key:
            {
                showRemoteMode();
            }
            break;
            case R.id.keyid_inputmode_local:
            {
                showLocalMode();
            }
            break;
            case R.id.keyid_localinput_send:
            {
                sendLocalInput();
            }
            break;
            case R.id.keyid_cad:
            {
                manager.sendCtrlAltDelete();
            }
            break;
            default:
            break;
        }
    }
}
