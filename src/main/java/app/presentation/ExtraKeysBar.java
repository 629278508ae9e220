/*
 * Connects a toolbar of on-screen keys to the remote session. The constructor gets the toolbar
 * view from the DesktopHelper and attaches shared listeners to its buttons. Key buttons turn their
 * view id into a key code through KeyMapper and send a press then a release to Native, and some of
 * them repeat that pair while held. The other buttons toggle the auxiliary keyboard, leave the
 * secondary display, or open the switch-mode dialog. The keyboard button's image is updated both
 * by its own clicks and by updateKeyboardButton, while show and hide only change the toolbar's
 * visibility.
 */
package app.presentation;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.vmware.view.client.android.Native;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.keyboard.KeyMapper;
import com.vmware.view.client.android.keyboard.LongPressRepeater;
import com.vmware.view.client.android.screen.DesktopHelper;

import ralvatro.SwitchModeDialog;

public class ExtraKeysBar {
    private RelativeLayout layout;

    private Button keyboardButton;

    private PresentationHelper presentationHelper;

    private DesktopHelper sessionScreen;

    /**
     * setupListeners reads sessionScreen, so both fields are assigned before it runs, and the
     * toolbar must already exist when the bar is built.
     */
    public ExtraKeysBar(PresentationHelper presentationHelper, DesktopHelper sessionScreen) {
        this.presentationHelper = presentationHelper;
        this.sessionScreen = sessionScreen;
        setupListeners();
    }

    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendKeyForView(v);
        }
    };

    /**
     * A tap becomes a down event followed by an up event for the same Android key code, so the
     * remote side gets a whole keystroke; each button's id must be one KeyMapper knows.
     */
    private void sendKeyForView(View v) {
        int androidKeyCode = KeyMapper.getKeyCode(v.getId());
        Native.getInstance().sendKeyEvent(androidKeyCode, true, false);
        Native.getInstance().sendKeyEvent(androidKeyCode, false, false);
    }

    /**
     * Each repeat sends another full press and release; the repeat count is ignored, so one repeat
     * gives exactly one keystroke.
     */
    private LongPressRepeater arrowLongClickListener = new LongPressRepeater() {
        @Override
        public void onRepeat(View v, int count) {
            sendKeyForView(v);
        }
    };

    private View.OnClickListener barClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null) {
                return;
            }

            switch (view.getId()) {
                // The menu action toggles the auxiliary keyboard first, so isAuxKeyboardShown is
                // read after the toggle: a shown keyboard gets the "hide" image.
                case R.id.keyid_keyboard:
                    sessionScreen.onMenuItemSelected(R.id.menu_auximkeyboard);
                    if (sessionScreen.isAuxKeyboardShown()) {
                        keyboardButton.setBackgroundResource(R.drawable.menu_keyboard_hide);
                    } else {
                        keyboardButton.setBackgroundResource(R.drawable.menu_keyboard_show);
                    }
                    break;
                case R.id.quit_presentation:
                    sessionScreen.disableSecondaryDisplay();
                    break;
                // The dialog is added through the fragment manager of the clicked view's context,
                // which must be an AppCompatActivity or the cast throws ClassCastException.
                case R.id.keyid_switchmode:
                    SwitchModeDialog dialog = SwitchModeDialog.newInstance(sessionScreen);
                    AppCompatActivity compatActivity = (AppCompatActivity) view.getContext();
                    FragmentTransaction ft = compatActivity.getSupportFragmentManager().beginTransaction();
                    ft.add(dialog, "TAG_DIALOG_SWITCHMODE");
                    ft.commit();
            }
        }
    };

    private void setupListeners() {
        // getToolbarView must return a RelativeLayout holding every id looked up below; a missing
        // id yields null and the listener call on it throws.
        this.layout = (RelativeLayout) sessionScreen.getToolbarView();
        this.keyboardButton = (Button) this.layout.findViewById(R.id.keyid_keyboard);

        this.keyboardButton.setOnClickListener(barClickListener);
        this.layout.findViewById(R.id.quit_presentation).setOnClickListener(barClickListener);

        this.layout.findViewById(R.id.keyid_switchmode).setOnClickListener(barClickListener);

        View leftArrow = layout.findViewById(R.id.keyid_arrowleft);
        View rightArrow = layout.findViewById(R.id.keyid_arrowright);
        View upArrow = layout.findViewById(R.id.keyid_arrowup);
        View downArrow = layout.findViewById(R.id.keyid_arrowdown);
        View f5 = layout.findViewById(R.id.keyid_f5);
        View esc = layout.findViewById(R.id.keyid_esc);
        View pgup = layout.findViewById(R.id.keyid_pageup);
        View pgdn = layout.findViewById(R.id.keyid_pagedown);
        View home = layout.findViewById(R.id.keyid_home);
        View end  = layout.findViewById(R.id.keyid_end);
        View bks = layout.findViewById(R.id.keyid_backspace);
        View enter = layout.findViewById(R.id.keyid_enter);

        leftArrow.setOnClickListener(arrowClickListener);
        rightArrow.setOnClickListener(arrowClickListener);
        upArrow.setOnClickListener(arrowClickListener);
        downArrow.setOnClickListener(arrowClickListener);
        f5.setOnClickListener(arrowClickListener);
        esc.setOnClickListener(arrowClickListener);
        pgup.setOnClickListener(arrowClickListener);
        pgdn.setOnClickListener(arrowClickListener);
        home.setOnClickListener(arrowClickListener);
        end.setOnClickListener(arrowClickListener);
        bks.setOnClickListener(arrowClickListener);
        enter.setOnClickListener(arrowClickListener);

        // Long-press repeat is attached only to the arrows, page keys, backspace and enter; F5,
        // Esc, Home and End send one keystroke per tap.
        leftArrow.setOnLongClickListener(arrowLongClickListener);
        rightArrow.setOnLongClickListener(arrowLongClickListener);
        upArrow.setOnLongClickListener(arrowLongClickListener);
        downArrow.setOnLongClickListener(arrowLongClickListener);
        pgup.setOnLongClickListener(arrowLongClickListener);
        pgdn.setOnLongClickListener(arrowLongClickListener);
        bks.setOnLongClickListener(arrowLongClickListener);
        enter.setOnLongClickListener(arrowLongClickListener);

    }

    public void hide() {
        this.layout.setVisibility(View.GONE);
    }

    public void show() {
        this.layout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same mapping as the keyboard click: true shows the "hide" image and false the
     * "show" image, so callers pass the keyboard's current state.
     */
    public void updateKeyboardButton(boolean keyboardShown) {
        if (keyboardShown) {
            keyboardButton.setBackgroundResource(R.drawable.menu_keyboard_hide);
        } else {
            keyboardButton.setBackgroundResource(R.drawable.menu_keyboard_show);
        }
    }
}
