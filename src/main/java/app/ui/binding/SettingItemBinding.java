/*
 * Binds a settings row layout: bind looks up its title, check box and summary views by ID and
 * wraps them in an immutable holder, with the root cast to RelativeLayout. The first missing view
 * stops the lookup and fails with a NullPointerException naming that view's resource.
 */
package app.ui.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.WidgetIds;

public final class SettingItemBinding {
    private final RelativeLayout rootView;
    public final TextView title;
    public final CheckBox enabledCheck;
    public final TextView summary;

    private SettingItemBinding(RelativeLayout rootView, TextView title, CheckBox enabledCheck, TextView summary) {
        this.rootView = rootView;
        this.title = title;
        this.enabledCheck = enabledCheck;
        this.summary = summary;
    }

    public static SettingItemBinding bind(View rootView) {
        int id;
        // The title view is looked up under WidgetIds.channel.
        TextView text = (TextView) rootView.findViewById(WidgetIds.channel);
        if (text == null) {
            id = WidgetIds.channel;
        } else {
            CheckBox checkbox = (CheckBox) rootView.findViewById(WidgetIds.enabledCheck);
            if (checkbox == null) {
                id = WidgetIds.enabledCheck;
            } else {
                TextView summary = (TextView) rootView.findViewById(WidgetIds.summary);
                if (summary == null) {
                    id = WidgetIds.summary;
                } else {
                    return new SettingItemBinding((RelativeLayout) rootView, text, checkbox, summary);
                }
            }
        }
        // Reached only when a lookup returned null; id holds the first missing ID, checked in the
        // order title, check box, summary.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
