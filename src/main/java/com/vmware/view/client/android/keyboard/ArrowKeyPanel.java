package com.vmware.view.client.android.keyboard;

import android.content.Context;
import android.view.View;

import com.vmware.view.client.android.R;

/**
 * The arrow-key panel of KeyboardManager: a popup of the four arrow keys at the anchor's lower
 * right corner. A tap sends the key's tap, a long press repeats it.
 */
public class ArrowKeyPanel extends PopupKeyboardView {

    private static final int[] KEY_IDS = {
        R.id.keyid_arrowup, R.id.keyid_arrowleft, R.id.keyid_arrowright, R.id.keyid_arrowdown
    };

    ArrowKeyPanel(Context context, KeyboardManager keyboard, View anchor) {
        super(context, keyboard, anchor);
    }

    public void initViews() {
        setContentLayout(R.layout.keyboard_arrowkey);
        View keysView = popupWindow.getContentView();
        for (int id : KEY_IDS) {
            View key = keysView.findViewById(id);
            key.setOnClickListener(manager.getClickListener());
            key.setOnLongClickListener(manager.getLongPressListener());
            key.setTag(new KeyPressCommand(KeyMapper.getKeyCode(id), manager));
        }
    }

    @Override
    protected void showPopup() {
        measurePopup();
        showAtOffset(anchor.getWidth() - popupWindow.getWidth(),
                anchor.getHeight() - popupWindow.getHeight());
    }
}
