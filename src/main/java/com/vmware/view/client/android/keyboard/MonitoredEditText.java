package com.vmware.view.client.android.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the extra keyboard (AuxImKeyboard) whose edits are watched. Only declared so
 * far: it comes in with AuxImKeyboard, so the file stays out of the build until then.
 */
public class MonitoredEditText extends EditText {

    public interface EditTextCallback {
    }

    public interface EditTextListener {
    }

    public MonitoredEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
