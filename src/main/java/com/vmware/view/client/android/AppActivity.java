package com.vmware.view.client.android;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.unity.MoveView;
import com.vmware.view.client.android.unity.ResizeView;
import com.vmware.view.client.android.unity.UnityWindow;
import com.vmware.view.client.android.unity.WindowBorderView;

/**
 * The window of one remote application (UnityWindow starts one per window). So far it holds what
 * DesktopView asks of it: the popups over the whole window that track a window move or resize.
 * The rest comes in with unity/UnityWindow, so the file stays out of the build until then.
 */
public class AppActivity extends AppCompatActivity {

    private MoveView moveView;
    private ResizeView resizeView;

    private PopupWindow showBorderPopup(WindowBorderView view) {
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        return popup;
    }

    /** A popup that draws the window's border while the window is moved from (x, y). */
    public PopupWindow createBorderPopup(UnityWindow window, int x, int y) {
        moveView = new MoveView(this, null);
        PopupWindow popup = showBorderPopup(moveView);
        moveView.bind(popup, window, x, y);
        return popup;
    }

    public WindowBorderView createBorderView() {
        return moveView;
    }

    /** A popup that draws the window's border while it is resized by the given handle. */
    public PopupWindow createResizePopup(UnityWindow window, int x, int y, ResizeView.Handle handle) {
        resizeView = new ResizeView(this, null);
        PopupWindow popup = showBorderPopup(resizeView);
        resizeView.show(popup, window, x, y, handle);
        return popup;
    }

    public WindowBorderView createResizeBorderView() {
        return resizeView;
    }
}
