/*
 * Opens a dialog with two radio buttons for choosing whether the extra screen sits on the left
 * (stored as 1) or the right (stored as 0). onCreateDialogView loads the stored value into the
 * placement field and checks the matching button. Radio changes update only the field. The
 * positive button writes it to shared preferences, updates the summary and sets the zooming flag
 * on the DisplayLayout singleton, but only if the value differs from the stored one.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.screen.DisplayLayout;
import com.vmware.view.client.android.util.SharedPreferencesUtil;

public class DexScreenPlaceDialogPreference extends DialogPreference implements
RadioGroup.OnCheckedChangeListener {

    // 1 places the screen on the left, 0 on the right.
    private int placement;

    public DexScreenPlaceDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any value other than 1 shows the right-side summary.
     */
    public void updatePlacementSummary(int placement) {
        int summary = (placement == 1) ?
                R.string.menu_option_dex_screen_place_left_summary :
                R.string.menu_option_dex_screen_place_right_summary;

        setSummary(summary);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the two buttons leave placement unchanged.
        switch (checkedId) {
        case R.id.dex_screen_placement_left:
            placement = 1;
            break;
        case R.id.dex_screen_placement_right:
            placement = 0;
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Pressing OK without a change skips the write, the summary update and the zooming
            // flag.
            if (placement != SharedPreferencesUtil.getDexMultiMonitorScreen(getContext())) {
                SharedPreferencesUtil.setDexMultiMonitorScreen(getContext(), placement);
                updatePlacementSummary(placement);
                DisplayLayout.getInstance().zooming = true;
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        final LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scrollView = (ScrollView) li.inflate(R.layout.dex_screen_placement_options, null, false);
        RadioGroup radioGroup = (RadioGroup) scrollView.findViewById(R.id.dex_screen_placement);
        // The listener is registered before the button is checked below, so checking it fires
        // onCheckedChanged, which sets placement to the same stored value.
        radioGroup.setOnCheckedChangeListener(this);

        RadioButton leftScreenButton = (RadioButton) scrollView.findViewById(R.id.dex_screen_placement_left);
        RadioButton rightScreenButton = (RadioButton) scrollView.findViewById(R.id.dex_screen_placement_right);
        placement = SharedPreferencesUtil.getDexMultiMonitorScreen(getContext());

        // A stored value other than 0 or 1 leaves both buttons unchecked, and placement keeps that
        // value until the user picks one.
        switch (placement) {
        case 1:
            leftScreenButton.setChecked(true);
            break;
        case 0:
            rightScreenButton.setChecked(true);
            break;
        }
        return scrollView;
    }
}
