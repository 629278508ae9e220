/*
 * A preference whose constructor and dialog click handler only forward to
 * ProtocolCertCheckingPreference.
 */
package com.vmware.view.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ProtocolCertCheckingModePreference extends ProtocolCertCheckingPreference {

    public ProtocolCertCheckingModePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }
}
