/*
 * Answers UnityWindow's attribute and type index getters with constants rather than values from
 * the native library: attributes run 0 to 28, with 29 as their count, and types run 0 to 16, with
 * 17 as theirs.
 */
package com.vmware.view.client.android.stubs;

import com.vmware.view.client.android.unity.UnityWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for UnityWindow's natives of the native session library (a Robolectric shadow, part of
 * the same stand-in as ShadowUnityManagerImpl; registered in robolectric.properties): the window
 * attribute and type indices, numbered in the order UnityWindow declares them.
 */
@Implements(UnityWindow.class)
public class ShadowUnityWindow {
    @Implementation protected static int getAttrBorderLess() { return 0; }
    @Implementation protected static int getAttrMinimizable() { return 1; }
    @Implementation protected static int getAttrMaximizable() { return 2; }
    @Implementation protected static int getAttrMaximized() { return 3; }
    @Implementation protected static int getAttrClosable() { return 4; }
    @Implementation protected static int getAttrHasTitlebar() { return 5; }
    @Implementation protected static int getAttrVisible() { return 6; }
    @Implementation protected static int getAttrChildWindow() { return 7; }
    @Implementation protected static int getAttrHasTaskbarBtn() { return 8; }
    @Implementation protected static int getAttrMovable() { return 9; }
    @Implementation protected static int getAttrResizable() { return 10; }
    @Implementation protected static int getAttrAlwaysAbove() { return 11; }
    @Implementation protected static int getAttrAlwaysBelow() { return 12; }
    @Implementation protected static int getAttrDisabled() { return 13; }
    @Implementation protected static int getAttrNoActivate() { return 14; }
    @Implementation protected static int getAttrSysMenu() { return 15; }
    @Implementation protected static int getAttrToolWindow() { return 16; }
    @Implementation protected static int getAttrAppWindow() { return 17; }
    @Implementation protected static int getAttrFullScreenable() { return 18; }
    @Implementation protected static int getAttrFullScreened() { return 19; }
    @Implementation protected static int getAttrAttnWanted() { return 20; }
    @Implementation protected static int getAttrShadeable() { return 21; }
    @Implementation protected static int getAttrShaded() { return 22; }
    @Implementation protected static int getAttrStickable() { return 23; }
    @Implementation protected static int getAttrSticky() { return 24; }
    @Implementation protected static int getAttrModal() { return 25; }
    @Implementation protected static int getAttrMinimized() { return 26; }
    @Implementation protected static int getAttrFocused() { return 27; }
    @Implementation protected static int getAttrTransparent() { return 28; }
    @Implementation protected static int getMaxAttributes() { return 29; }
    @Implementation protected static int getTypeNone() { return 0; }
    @Implementation protected static int getTypeNormal() { return 1; }
    @Implementation protected static int getTypePanel() { return 2; }
    @Implementation protected static int getTypeDialog() { return 3; }
    @Implementation protected static int getTypeMenu() { return 4; }
    @Implementation protected static int getTypeTooltip() { return 5; }
    @Implementation protected static int getTypeSplash() { return 6; }
    @Implementation protected static int getTypeToolbar() { return 7; }
    @Implementation protected static int getTypeDock() { return 8; }
    @Implementation protected static int getTypeDesktop() { return 9; }
    @Implementation protected static int getTypeCombox() { return 10; }
    @Implementation protected static int getTypeWidget() { return 11; }
    @Implementation protected static int getTypeStartScreen() { return 12; }
    @Implementation protected static int getTypeSlideInPanel() { return 13; }
    @Implementation protected static int getTypeTaskbar() { return 14; }
    @Implementation protected static int getTypeMetroFullscreenApp() { return 15; }
    @Implementation protected static int getTypeMetroDockedApp() { return 16; }
    @Implementation protected static int getMaxTypes() { return 17; }
}
