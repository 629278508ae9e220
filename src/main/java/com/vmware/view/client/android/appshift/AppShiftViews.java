/*
 * Finds the AppShift panel's child views in a given root and wires their clicks: the three menu
 * entries share one listener, the restore view gets another, and the menu title toggles the menu
 * items open and shut. Callers then switch the header-and-search area and list together, and the
 * menu and restore view on their own.
 */
package com.vmware.view.client.android.appshift;

import android.view.View;
import android.widget.ImageView;

import com.vmware.view.client.android.R;

public class AppShiftViews {

    private View headerAndSearch;
    private View list;
    private View menuItems;
    private View menuTitle;
    private View menuAuxKeyboard;
    private View arcMenu;
    private View restoreScreen;

    public AppShiftViews(View v, View.OnClickListener menuListener,
                            View.OnClickListener restoreListener) {

        headerAndSearch = null;
        list = null;
        menuItems = null;
        menuTitle = null;
        menuAuxKeyboard = null;
        arcMenu = null;
        restoreScreen = null;

        // The layout must provide arc_menu, its menu children and restore_screen, since each is
        // used right after lookup; the header and list are only used later by hideContent and
        // showContent.
        headerAndSearch = v.findViewById(R.id.header_and_search);
        list = v.findViewById(android.R.id.list);

        arcMenu = v.findViewById(R.id.arc_menu);
        arcMenu.setVisibility(View.VISIBLE);

        menuAuxKeyboard = arcMenu.findViewById(R.id.menu_auximkeyboard);
        menuAuxKeyboard.setOnClickListener(menuListener);
        arcMenu.findViewById(R.id.menu_option).setOnClickListener(menuListener);
        arcMenu.findViewById(R.id.menu_disconnect).setOnClickListener(menuListener);

        menuTitle = arcMenu.findViewById(R.id.menu_title);
        menuItems = arcMenu.findViewById(R.id.menu_items);
        menuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView icon = (ImageView) menuTitle.findViewById(android.R.id.icon);
                // Only GONE counts as closed: a VISIBLE or INVISIBLE item area is hidden on click,
                // and the arrow icon is swapped to match.
                if (View.GONE == menuItems.getVisibility()) {
                    menuItems.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.arrow_down);
                } else {
                    menuItems.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.arrow_right);
                }
            }
        });
        restoreScreen = v.findViewById(R.id.restore_screen);
        restoreScreen.setOnClickListener(restoreListener);
    }

    public void hideContent() {
        headerAndSearch.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
    }

    public void setMenuVisibility(int visibility) {
        arcMenu.setVisibility(visibility);
    }

    public void setRestoreVisibility(int visibility) {
        restoreScreen.setVisibility(visibility);
    }

    public void showContent() {
        headerAndSearch.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
    }
}
