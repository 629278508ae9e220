package com.vmware.view.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A helper class to inflate a layout and optionally set it as the content view
 * of the activity, applying the current configuration first.
 */
public class LayoutHelper {
    private Context context;

    public LayoutHelper(Context context) {
        this.context = context;
    }

    private View inflateLayout(int layoutId, boolean setContentView) {
        applyConfiguration(context.getResources().getConfiguration());
        LayoutInflater inflater = LayoutInflater.from(context);
        View top = inflater.inflate(layoutId, null);
        if (setContentView) {
            Activity activity = (Activity) context;
            activity.setContentView(top);
        }
        return top;
    }

    public View inflate(int resId) {
        return inflateLayout(resId, false);
    }

    public void applyConfiguration(Configuration newConfig) {}

    public void setContentLayout(int resId) {
        inflateLayout(resId, true);
    }

}
