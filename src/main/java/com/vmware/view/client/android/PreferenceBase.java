package com.vmware.view.client.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Base of the app's dialog preferences declared in the settings XML.
 */
public class PreferenceBase extends DialogPreference {

    public PreferenceBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
