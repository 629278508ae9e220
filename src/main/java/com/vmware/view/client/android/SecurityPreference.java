/*
 * A preference on PreferenceBase whose constructor and dialog click handler only delegate to the
 * superclass, adding no behaviour.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class SecurityPreference extends PreferenceBase {

    public SecurityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }
}
