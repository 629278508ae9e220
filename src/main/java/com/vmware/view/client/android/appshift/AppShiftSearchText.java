/*
 * A SearchEditText subclass that adds no behaviour and passes its context and XML attributes
 * straight to the parent.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.util.AttributeSet;

import com.vmware.view.client.android.SearchEditText;

public class AppShiftSearchText extends SearchEditText {

    public AppShiftSearchText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
