package com.vmware.view.client.android.screen;

import android.view.View;

/**
 * What the radial menu (PieMenuView) asks of the floating toolbar that hosts it: the screen
 * density, the side of the screen it sits on, showing and hiding the toolbar icon, and binding the
 * view being dragged (null when the drag ends).
 */
public interface ActivityHost {

    /** Told the id of the menu item picked. */
    interface MenuActionListener {
        void onMenuSelected(int menuId);
    }

    float getDensity();

    boolean isLeftSide();

    void showHideIcon();

    void hideIcon();

    void bindDragItem(View item, int offset);
}
