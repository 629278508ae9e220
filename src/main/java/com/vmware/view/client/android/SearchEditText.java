package com.vmware.view.client.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A search box: after each change of its text it tells the search listener, which reads the text
 * and runs the search.
 */
public class SearchEditText extends EditText {

    /** Told after each change of the search text. */
    public interface Listener {
        void onSearchTextChanged();
    }

    private Listener searchListener;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener != null) {
                    searchListener.onSearchTextChanged();
                }
            }
        });
    }

    public void setSearchListener(Listener listener) {
        searchListener = listener;
    }
}
