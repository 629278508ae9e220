/*
 * Builds the function-key popup keyboard of F1 to F12 buttons. inflateKeys loads the layout into
 * the popup window. It then gives every button the manager's shared click listener and tags it
 * with a KeyPressCommand holding that key's scan code. showPopup measures the popup before placing
 * it at an offset worked out from the anchor's width and the popup's own size.
 */
package com.vmware.view.client.android.keyboard;

import android.content.Context;
import android.view.View;

import com.vmware.view.client.android.R;

public class FunctionKeyPopup extends PopupKeyboardView {

    /**
     * Content view of the popup; it is set only by inflateKeys and read there to find the buttons.
     */
    private View fnKeysView;

    FunctionKeyPopup(Context context, KeyboardManager keyboard, View anchor) {
        super(context, keyboard, anchor);
    }

    @Override
    protected void showPopup() {
        // Measure first so the width and height read next match the content. For example, an
        // anchor 400 wide and a popup 300 wide give an x offset of 100, and the y offset is the
        // popup's height.
        measurePopup();
        showAtOffset(anchor.getWidth() - popupWindow.getWidth(),  popupWindow.getHeight());
    }

    public void inflateKeys() {

        // The content layout must be set before getContentView is read on the next line, or there
        // are no buttons to find.
        setContentLayout(R.layout.keyboard_functionkey);
        fnKeysView = popupWindow.getContentView();

        View fnkeys_layout = fnKeysView.findViewById(R.id.linearlayout_fnkeys);

        View f1_button = fnkeys_layout.findViewById(R.id.keyid_f1);
        View f2_button = fnkeys_layout.findViewById(R.id.keyid_f2);
        View f3_button = fnkeys_layout.findViewById(R.id.keyid_f3);
        View f4_button = fnkeys_layout.findViewById(R.id.keyid_f4);
        View f5_button = fnkeys_layout.findViewById(R.id.keyid_f5);
        View f6_button = fnkeys_layout.findViewById(R.id.keyid_f6);
        View f7_button = fnkeys_layout.findViewById(R.id.keyid_f7);
        View f8_button = fnkeys_layout.findViewById(R.id.keyid_f8);
        View f9_button = fnkeys_layout.findViewById(R.id.keyid_f9);
        View f10_button = fnkeys_layout.findViewById(R.id.keyid_f10);
        View f11_button = fnkeys_layout.findViewById(R.id.keyid_f11);
        View f12_button = fnkeys_layout.findViewById(R.id.keyid_f12);

        // F1-F12 scan codes
        View.OnClickListener onClickListener = manager.getClickListener();
        // F1 to F10 take the consecutive codes 59 to 68, while F11 and F12 use 87 and 88, so the
        // sequence does not continue at 69.
        KeyPressCommand f1 = new KeyPressCommand(59, manager);
        KeyPressCommand f2 = new KeyPressCommand(60, manager);
        KeyPressCommand f3 = new KeyPressCommand(61, manager);
        KeyPressCommand f4 = new KeyPressCommand(62, manager);
        KeyPressCommand f5 = new KeyPressCommand(63, manager);
        KeyPressCommand f6 = new KeyPressCommand(64, manager);
        KeyPressCommand f7 = new KeyPressCommand(65, manager);
        KeyPressCommand f8 = new KeyPressCommand(66, manager);
        KeyPressCommand f9 = new KeyPressCommand(67, manager);
        KeyPressCommand f10 = new KeyPressCommand(68, manager);
        KeyPressCommand f11 = new KeyPressCommand(87, manager);
        KeyPressCommand f12 = new KeyPressCommand(88, manager);

        // All twelve buttons share one listener, so the tags set below are what tell the buttons
        // apart.
        f1_button.setOnClickListener(onClickListener);
        f2_button.setOnClickListener(onClickListener);
        f3_button.setOnClickListener(onClickListener);
        f4_button.setOnClickListener(onClickListener);
        f5_button.setOnClickListener(onClickListener);
        f6_button.setOnClickListener(onClickListener);
        f7_button.setOnClickListener(onClickListener);
        f8_button.setOnClickListener(onClickListener);
        f9_button.setOnClickListener(onClickListener);
        f10_button.setOnClickListener(onClickListener);
        f11_button.setOnClickListener(onClickListener);
        f12_button.setOnClickListener(onClickListener);
        f1_button.setTag(f1);
        f2_button.setTag(f2);
        f3_button.setTag(f3);
        f4_button.setTag(f4);
        f5_button.setTag(f5);
        f6_button.setTag(f6);
        f7_button.setTag(f7);
        f8_button.setTag(f8);
        f9_button.setTag(f9);
        f10_button.setTag(f10);
        f11_button.setTag(f11);
        f12_button.setTag(f12);
    }
}
