/*
 * Displays an about panel and holds a tap-counting hidden switch. onCreateView inflates the outer
 * about layout, and each onBindView inflates a new client-description view and makes it the only
 * child of that layout's aboutContainer. A separate click listener counts taps, shows countdown
 * toasts and, on the ninth tap, stores the hidden-feature flag in shared preferences. All toasts
 * go through one field, so a new toast cancels the one still on screen.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.DimensionResolver;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.SharedPreferencesUtil;

public class AboutPreference extends Preference
{
    /**
     * The runtime class name, used as the log tag.
     */
    private final String className = this.getClass().getName();

    private View clientView = null;
    /**
     * The last toast shown, kept so that the next showToast can cancel it instead of queuing
     * another one behind it.
     */
    private Toast toast = null;

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    private void showResourceToast(Context context, int stringRes, int duration) {
        showToast(context, context.getString(stringRes), duration);
    }

    private void showToast(Context context, String msg, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    /**
     * The tap count lives inside this listener object, so it lasts as long as this preference
     * instance and is never stored.
     */
    View.OnClickListener hiddenFeatureListener = new View.OnClickListener() {
        private int clickCount = 0;

        @Override
        public void onClick(View v) {
            Context context = getContext();
            // Once the flag is stored, every tap only repeats this toast and the counter stops
            // advancing.
            if (SharedPreferencesUtil.isHiddenFeatureEnabled(context)) {
                showResourceToast(context, R.string.hidden_feature_already_turned_on,
                        Toast.LENGTH_LONG);
                return;
            }
            // The first two taps give no feedback at all; the countdown starts on the third tap.
            if (++clickCount <= 2) {
                return;
            }
            if (clickCount < 9) {
                // For example, on the 5th tap countToFinish is 9 - 5 = 4, and it is passed both as
                // the plural quantity and as the format argument. On the 3rd tap it is 6.
                final int countToFinish = 9 - clickCount;
                final String message = context.getResources().getQuantityString(
                        R.plurals.hidden_feature_need_more, countToFinish, countToFinish);
                showToast(context, message, Toast.LENGTH_SHORT);
            } else if (clickCount >= 9) {
                // Reached on the 9th tap. Later taps take the early return above, because the flag
                // is now set.
                SharedPreferencesUtil.enableHiddenFeature(context);
                showResourceToast(context, R.string.hidden_feature_already_turned_on,
                        Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    public void onBindView(View view) {
        final LayoutInflater li = (LayoutInflater)(getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // The view is inflated with no parent, so its layout params are set by the addView call
        // below.
        clientView = li.inflate(R.layout.about_client, null, /*attachToRoot*/false);

        // Setting a listener makes the view clickable, so taps on it are absorbed here instead of
        // reaching the views behind it.
        clientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the client view are consumed without action.
            }
        });

        // Setting client description.
        TextView clientDescView = (TextView) clientView.findViewById(R.id.id_client_desc);
        clientDescView.setText(DimensionResolver.resolveDimenId(R.string.view_client_desc));

        // Any failure while attaching, such as a missing container or a failed cast, is only
        // logged, and super.onBindView still runs.
        try {
            final ViewParent vp = clientView.getParent();
            final ViewGroup aboutContainer = (ViewGroup)view.findViewById(R.id.aboutContainer);

            // The view is detached from any previous parent before it is added, because adding a
            // view that already has a parent throws.
            if (vp != aboutContainer) {
                // add view to the new one.
                if (vp != null)
                    ((ViewGroup)vp).removeView(clientView);

                // Clearing the container first keeps exactly one client view inside it when the
                // same row view is bound again.
                aboutContainer.removeAllViews();
                aboutContainer.addView(clientView, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }

        } catch (Exception e) {
            Logger.error(className, "Error binding view: " + e.toString());
        }

        super.onBindView(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout aboutLayout = null;
        try {
            final LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against parent gives correct layout params without attaching the view. If
            // this fails, for example because the root is not a LinearLayout, the error is logged
            // and null is returned.
            aboutLayout = (LinearLayout) li.inflate(R.layout.about_preference, parent, false);
        } catch (Exception e) {
            Logger.errorWithThrowable(className, "Error creating seek bar preference", e);
        }
        return aboutLayout;
    }
}
