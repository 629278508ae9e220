/*
 * Builds lookup tables from key codes, typed characters and on-screen key views to the scan codes
 * sent to the remote desktop. The static blocks run first: they fill the key-code table, the
 * view-to-key-code map and one character map per layout. getKeyCode chains the view map into the
 * key-code table. getKeyMap finds a layout's character map through the layouts map, which init and
 * setKeyLayout update at run time. Both of those go through the class lock, while a layout id with
 * no entry falls back to en-US.
 */
package com.vmware.view.client.android.keyboard;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * Scan codes for the remote desktop: one row per Android key code ({key code, scan code}, -1 when
 * the key has no fixed scan code; extended keys carry 0x100), the character maps of the keyboard
 * layouts the remote side reports by id, and the scan codes of the on-screen key views.
 */
public final class KeyMapper {
    /**
     * Indexed directly by Android key code and sized so that every code from 0 to
     * KeyEvent.getMaxKeyCode() has a row; a larger code would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[][] g_ANDROID_WINLINUX_SCANCODES = new int[KeyEvent.getMaxKeyCode() + 1][];

    private static final int[][] SCANCODES = {
        {KeyEvent.KEYCODE_0, 11}, {KeyEvent.KEYCODE_1, 2}, {KeyEvent.KEYCODE_2, 3}, {KeyEvent.KEYCODE_3, 4},
        {KeyEvent.KEYCODE_4, 5}, {KeyEvent.KEYCODE_5, 6}, {KeyEvent.KEYCODE_6, 7}, {KeyEvent.KEYCODE_7, 8},
        {KeyEvent.KEYCODE_8, 9}, {KeyEvent.KEYCODE_9, 10},
        {KeyEvent.KEYCODE_Q, 16}, {KeyEvent.KEYCODE_W, 17}, {KeyEvent.KEYCODE_E, 18}, {KeyEvent.KEYCODE_R, 19},
        {KeyEvent.KEYCODE_T, 20}, {KeyEvent.KEYCODE_Y, 21}, {KeyEvent.KEYCODE_U, 22}, {KeyEvent.KEYCODE_I, 23},
        {KeyEvent.KEYCODE_O, 24}, {KeyEvent.KEYCODE_P, 25}, {KeyEvent.KEYCODE_A, 30}, {KeyEvent.KEYCODE_S, 31},
        {KeyEvent.KEYCODE_D, 32}, {KeyEvent.KEYCODE_F, 33}, {KeyEvent.KEYCODE_G, 34}, {KeyEvent.KEYCODE_H, 35},
        {KeyEvent.KEYCODE_J, 36}, {KeyEvent.KEYCODE_K, 37}, {KeyEvent.KEYCODE_L, 38}, {KeyEvent.KEYCODE_Z, 44},
        {KeyEvent.KEYCODE_X, 45}, {KeyEvent.KEYCODE_C, 46}, {KeyEvent.KEYCODE_V, 47}, {KeyEvent.KEYCODE_B, 48},
        {KeyEvent.KEYCODE_N, 49}, {KeyEvent.KEYCODE_M, 50},
        {KeyEvent.KEYCODE_GRAVE, 41}, {KeyEvent.KEYCODE_MINUS, 12}, {KeyEvent.KEYCODE_EQUALS, 13},
        {KeyEvent.KEYCODE_LEFT_BRACKET, 26}, {KeyEvent.KEYCODE_RIGHT_BRACKET, 27}, {KeyEvent.KEYCODE_BACKSLASH, 43},
        {KeyEvent.KEYCODE_SEMICOLON, 39}, {KeyEvent.KEYCODE_APOSTROPHE, 40}, {KeyEvent.KEYCODE_COMMA, 51},
        {KeyEvent.KEYCODE_PERIOD, 52}, {KeyEvent.KEYCODE_SLASH, 53}, {KeyEvent.KEYCODE_SPACE, 57},
        {KeyEvent.KEYCODE_ENTER, 28}, {KeyEvent.KEYCODE_TAB, 15}, {KeyEvent.KEYCODE_DEL, 14},
        {KeyEvent.KEYCODE_ESCAPE, 1}, {KeyEvent.KEYCODE_FORWARD_DEL, 339}, {KeyEvent.KEYCODE_INSERT, 338},
        {KeyEvent.KEYCODE_MOVE_HOME, 327}, {KeyEvent.KEYCODE_MOVE_END, 335}, {KeyEvent.KEYCODE_PAGE_UP, 329},
        {KeyEvent.KEYCODE_PAGE_DOWN, 337}, {KeyEvent.KEYCODE_DPAD_UP, 328}, {KeyEvent.KEYCODE_DPAD_DOWN, 336},
        {KeyEvent.KEYCODE_DPAD_LEFT, 331}, {KeyEvent.KEYCODE_DPAD_RIGHT, 333},
        {KeyEvent.KEYCODE_SHIFT_LEFT, 42}, {KeyEvent.KEYCODE_SHIFT_RIGHT, 54}, {KeyEvent.KEYCODE_CTRL_LEFT, 29},
        {KeyEvent.KEYCODE_CTRL_RIGHT, 285}, {KeyEvent.KEYCODE_ALT_LEFT, 56}, {KeyEvent.KEYCODE_ALT_RIGHT, 312},
        {KeyEvent.KEYCODE_META_LEFT, 347}, {KeyEvent.KEYCODE_META_RIGHT, 348}, {KeyEvent.KEYCODE_MENU, 349},
        {KeyEvent.KEYCODE_CAPS_LOCK, 58}, {KeyEvent.KEYCODE_SCROLL_LOCK, 70}, {KeyEvent.KEYCODE_SYSRQ, 311},
        {KeyEvent.KEYCODE_BREAK, 325},
        {KeyEvent.KEYCODE_F1, 59}, {KeyEvent.KEYCODE_F2, 60}, {KeyEvent.KEYCODE_F3, 61}, {KeyEvent.KEYCODE_F4, 62},
        {KeyEvent.KEYCODE_F5, 63}, {KeyEvent.KEYCODE_F6, 64}, {KeyEvent.KEYCODE_F7, 65}, {KeyEvent.KEYCODE_F8, 66},
        {KeyEvent.KEYCODE_F9, 67}, {KeyEvent.KEYCODE_F10, 68}, {KeyEvent.KEYCODE_F11, 87}, {KeyEvent.KEYCODE_F12, 88},
        {KeyEvent.KEYCODE_NUM_LOCK, 69}, {KeyEvent.KEYCODE_NUMPAD_0, 82}, {KeyEvent.KEYCODE_NUMPAD_1, 79},
        {KeyEvent.KEYCODE_NUMPAD_2, 80}, {KeyEvent.KEYCODE_NUMPAD_3, 81}, {KeyEvent.KEYCODE_NUMPAD_4, 75},
        {KeyEvent.KEYCODE_NUMPAD_5, 76}, {KeyEvent.KEYCODE_NUMPAD_6, 77}, {KeyEvent.KEYCODE_NUMPAD_7, 71},
        {KeyEvent.KEYCODE_NUMPAD_8, 72}, {KeyEvent.KEYCODE_NUMPAD_9, 73}, {KeyEvent.KEYCODE_NUMPAD_DIVIDE, 309},
        {KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 55}, {KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 74},
        {KeyEvent.KEYCODE_NUMPAD_ADD, 78}, {KeyEvent.KEYCODE_NUMPAD_DOT, 83}, {KeyEvent.KEYCODE_NUMPAD_ENTER, 284},
        {KeyEvent.KEYCODE_ZENKAKU_HANKAKU, 41}, {KeyEvent.KEYCODE_MUHENKAN, 123}, {KeyEvent.KEYCODE_HENKAN, 121},
        {KeyEvent.KEYCODE_KATAKANA_HIRAGANA, 112}, {KeyEvent.KEYCODE_YEN, 125}, {KeyEvent.KEYCODE_RO, 115},
    };

    /** The key code each on-screen key view stands for. */
    private static final SparseArray<Integer> VIEW_KEYS = new SparseArray<>();

    static {
        // Every row starts as {code, -1}, so a lookup by any key code in range finds a row, and
        // codes absent from SCANCODES keep -1.
        for (int i = 0; i < g_ANDROID_WINLINUX_SCANCODES.length; i++) {
            g_ANDROID_WINLINUX_SCANCODES[i] = new int[] {i, -1};
        }
        // Only column 1 is overwritten, keyed by the Android code in row[0]; for example the
        // KEYCODE_A row becomes {KEYCODE_A, 30}. Two Android codes may share one scan code, as
        // GRAVE and ZENKAKU_HANKAKU both give 41.
        for (int[] row : SCANCODES) {
            g_ANDROID_WINLINUX_SCANCODES[row[0]][1] = row[1];
        }
        // These values are Android key codes, not scan codes; getKeyCode turns them into scan
        // codes through the table above.
        VIEW_KEYS.put(R.id.keyid_arrowleft, KeyEvent.KEYCODE_DPAD_LEFT);
        VIEW_KEYS.put(R.id.keyid_arrowright, KeyEvent.KEYCODE_DPAD_RIGHT);
        VIEW_KEYS.put(R.id.keyid_arrowup, KeyEvent.KEYCODE_DPAD_UP);
        VIEW_KEYS.put(R.id.keyid_arrowdown, KeyEvent.KEYCODE_DPAD_DOWN);
        VIEW_KEYS.put(R.id.keyid_f5, KeyEvent.KEYCODE_F5);
        VIEW_KEYS.put(R.id.keyid_esc, KeyEvent.KEYCODE_ESCAPE);
        VIEW_KEYS.put(R.id.keyid_pageup, KeyEvent.KEYCODE_PAGE_UP);
        VIEW_KEYS.put(R.id.keyid_pagedown, KeyEvent.KEYCODE_PAGE_DOWN);
        VIEW_KEYS.put(R.id.keyid_home, KeyEvent.KEYCODE_MOVE_HOME);
        VIEW_KEYS.put(R.id.keyid_end, KeyEvent.KEYCODE_MOVE_END);
        VIEW_KEYS.put(R.id.keyid_backspace, KeyEvent.KEYCODE_DEL);
        VIEW_KEYS.put(R.id.keyid_enter, KeyEvent.KEYCODE_ENTER);
    }

    /*
     * Character rows of each layout: the scan code of the row's first key, its plain and its
     * shifted characters (a space in the shifted row: no character).
     */
    private static final Object[][] US_ROWS = {
        {2, "1234567890-=", "!@#$%^&*()_+"},
        {16, "qwertyuiop[]", "QWERTYUIOP{}"},
        {30, "asdfghjkl;'`", "ASDFGHJKL:\"~"},
        {43, "\\zxcvbnm,./", "|ZXCVBNM<>?"},
    };
    /**
     * Rows may be shorter than the US ones, and the rows starting at 115 and 125 hold a single key
     * each. The space at index 9 of the shifted digit row means shift on that key types nothing.
     */
    private static final Object[][] JIS_ROWS = {
        {2, "1234567890-^", "!\"#$%&'() =~"},
        {16, "qwertyuiop@[", "QWERTYUIOP`{"},
        {30, "asdfghjkl;:", "ASDFGHJKL+*"},
        {43, "]zxcvbnm,./", "}ZXCVBNM<>?"},
        {115, "\\", "_"},
        {125, "\u00a5", "|"},
    };

    private static final String US = "en-US";
    /**
     * Keyed by layout name; "ja-JP_101/102" is the same map object as en-US, not a copy.
     */
    private static final Map<String, Map<Character, KeyboardManager.KeyMapping>> maps = new HashMap<>();
    /** Layout name by the remote side's layout id; an id not named here types as en-US. */
    private static final Map<Integer, String> layouts = new HashMap<>();

    static {
        // The en-US map must be stored before the next line reads it back, or the 101/102 entry
        // would be null.
        maps.put(US, buildMap(US_ROWS));
        maps.put("ja-JP_101/102", maps.get(US));
        maps.put("ja-JP_106/109", buildMap(JIS_ROWS));
        // Layout 96 is fixed here, while layout 92 is set only when init runs.
        layouts.put(96, "ja-JP_106/109");
    }

    private KeyMapper() {}

    /**
     * A character's scan code is its row's first scan code plus its index in the string. Example:
     * in US_ROWS 'e' sits at index 2 of the row starting at 16, giving 18 unshifted, and 'E' gives
     * 18 with shift. A character listed twice keeps its last mapping.
     */
    private static Map<Character, KeyboardManager.KeyMapping> buildMap(Object[][] rows) {
        Map<Character, KeyboardManager.KeyMapping> map = new HashMap<>();
        for (Object[] row : rows) {
            for (int shift = 0; shift < 2; shift++) {
                String chars = (String) row[1 + shift];
                for (int i = 0; i < chars.length(); i++) {
                    // The skipped space still advances i, so the characters after it keep their
                    // own offsets; plain rows are never filtered this way.
                    if (shift == 1 && chars.charAt(i) == ' ') {
                        continue;
                    }
                    KeyboardManager.KeyMapping mapping = new KeyboardManager.KeyMapping();
                    // row[0] must be an Integer, or this cast throws ClassCastException.
                    mapping.keyCode = (Integer) row[0] + i;
                    mapping.shift = shift == 1;
                    map.put(chars.charAt(i), mapping);
                }
            }
        }
        return map;
    }

    /**
     * Reads the user's choice of the Japanese keyboard (106/109 keys or 101/102 keys) for layout
     * 92; the CHANGE_KEYBOARD_LAYOUT broadcast changes it later through setKeyLayout.
     */
    public static void init(Context ctx) {
        // With no stored preference the value is false, so layout 92 then uses the 101/102 name
        // and with it the en-US map.
        boolean is_106_109 = Utility.getAppSharedPreferences(ctx).getBoolean(
                "com.vmware.view.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", false);
        setKeyLayout(92, is_106_109 ? "ja-JP_106/109" : "ja-JP_101/102");
    }

    /**
     * Locks the class like getKeyMap, so an update of the layouts map and a lookup in it never
     * interleave.
     */
    public static synchronized void setKeyLayout(int layoutId, String layout) {
        layouts.put(layoutId, layout);
    }

    public static synchronized Map<Character, KeyboardManager.KeyMapping> getKeyMap(int layoutId) {
        String layout = layouts.get(layoutId);
        // An unknown id, or a name with no map, falls back to en-US, so the result is never null.
        // Example: id 96 gives the JIS map and an unlisted id gives the US map.
        return maps.get(layout != null && maps.containsKey(layout) ? layout : US);
    }

    /**
     * The scan code of an on-screen key view, or -1 for a view that is no key.
     */
    public static int getKeyCode(int viewId) {
        Integer keyCode = VIEW_KEYS.get(viewId);
        // Example: keyid_arrowup gives KEYCODE_DPAD_UP, whose row holds 328; a view id absent from
        // VIEW_KEYS gives null and so -1.
        return keyCode == null ? -1 : g_ANDROID_WINLINUX_SCANCODES[keyCode][1];
    }
}
