/*
 * A side-bar scroll view whose two panel switches scroll, record which panel is shown, clear the
 * user-scroll flag, notify the listener and then sync fit-to-screen. Fit-to-screen is turned on
 * exactly while the left panel is shown.
 */
package com.vmware.view.client.android.appshift;

import android.content.Context;
import android.util.AttributeSet;

import com.vmware.view.client.android.LeftScrollView;
import com.vmware.view.client.android.settings.ResolutionSettings;

public class SideBarScrollView extends LeftScrollView {

    public SideBarScrollView(Context activity, AttributeSet attrs) {
        super(activity, attrs);
    }

    /**
     * Scrolls to the inherited closed offset, which hides the left panel.
     */
    @Override
    public void showRightPanel() {
        smoothScrollTo(closedScrollX, 0);
        leftPanelShown = false;
        hasUserScrolled = false;
        listener.onRightShown();
        ResolutionSettings.getInstance().setFitToScreen(leftPanelShown);
    }

    @Override
    public void showLeftPanel() {
        smoothScrollTo(0, 0);
        leftPanelShown = true;
        hasUserScrolled = false;
        listener.onLeftShown();
        ResolutionSettings.getInstance().setFitToScreen(leftPanelShown);
    }

}
