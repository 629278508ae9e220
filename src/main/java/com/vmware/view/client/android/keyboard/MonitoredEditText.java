package com.vmware.view.client.android.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.vmware.view.client.android.R;

/**
 * The text field of the extra keyboard (AuxImKeyboard) whose edits and keys are watched. While
 * key monitoring is on, the EditTextListener sees each key first and may consume it. A short-lived
 * field (attribute shortLived) keeps one placeholder character before its text, with the caret
 * after it when nothing is buffered, so that a backspace on an empty buffer is still an edit; the
 * placeholder is put back at offset 0 when it is deleted.
 */
public class MonitoredEditText extends EditText {

    public interface EditTextCallback {
        void onEmptyForwardDelete();

        void onEmptyBackspace();
    }

    public interface EditTextListener {
        boolean handleKeyEvent(View v, int keyCode, KeyEvent event);
    }

    private static final String PLACEHOLDER = "\u200b";

    private final boolean shortLived;
    private boolean keyMonitoring;
    private EditTextListener editTextListener;
    private EditTextCallback editTextCallback;

    public MonitoredEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MonitoredEditText);
        shortLived = a.getBoolean(R.styleable.MonitoredEditText_shortLived, false);
        a.recycle();
        if (shortLived) {
            clearBufferedText();
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0 || !PLACEHOLDER.equals(s.subSequence(0, 1).toString())) {
                        s.insert(0, PLACEHOLDER);
                    }
                }
            });
        }
    }

    public boolean isShortLived() {
        return shortLived;
    }

    /** The text typed into the field (without the placeholder of a short-lived field). */
    public CharSequence getBufferedText() {
        Editable text = getText();
        if (shortLived && text.length() > 0 && PLACEHOLDER.equals(text.subSequence(0, 1).toString())) {
            return text.subSequence(1, text.length());
        }
        return text;
    }

    public void clearBufferedText() {
        setText(shortLived ? PLACEHOLDER : "");
        setSelection(length());
    }

    public void setKeyMonitoring(boolean monitoring) {
        keyMonitoring = monitoring;
    }

    public void setEditTextListener(EditTextListener listener) {
        editTextListener = listener;
    }

    public void setEditTextCallback(EditTextCallback callback) {
        editTextCallback = callback;
    }

    private boolean monitorKey(int keyCode, KeyEvent event) {
        return keyMonitoring && editTextListener != null
                && editTextListener.handleKeyEvent(this, keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return monitorKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return monitorKey(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }
        // An input method deletes through the connection, not with key events: a delete on an
        // empty buffer goes to the callback.
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (editTextCallback != null && getBufferedText().length() == 0) {
                    if (beforeLength > 0) {
                        editTextCallback.onEmptyBackspace();
                    } else if (afterLength > 0) {
                        editTextCallback.onEmptyForwardDelete();
                    }
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
