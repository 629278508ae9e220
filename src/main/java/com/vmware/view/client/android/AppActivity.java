package com.vmware.view.client.android;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.screen.DesktopView;
import com.vmware.view.client.android.unity.MoveView;
import com.vmware.view.client.android.unity.ResizeView;
import com.vmware.view.client.android.unity.UnityManagerImpl;
import com.vmware.view.client.android.unity.UnityWindow;
import com.vmware.view.client.android.unity.WindowBorderView;

import java.util.ArrayList;
import java.util.List;

/**
 * The window of one remote application: UnityWindow starts one per top-level window with the
 * window's id in EXTRA_WINDOW_ID. It shows the window's pixels in a DesktopView bound to it, takes
 * the window's title and icon, and shows the window's popups (menus, tooltips, dialogs) over
 * itself; also the popups over the whole window that track a window move or resize.
 */
public class AppActivity extends AppCompatActivity {

    public UnityWindow unityWindow;
    private DesktopView desktopView;
    private final List<UnityWindow> popupWindows = new ArrayList<UnityWindow>();
    private int keyboardLayoutId;

    private MoveView moveView;
    private ResizeView resizeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int windowId = getIntent().getIntExtra("EXTRA_WINDOW_ID", 0);
        unityWindow = UnityManagerImpl.getInstance().getWindow(windowId);
        if (unityWindow == null) {
            finish();
            return;
        }
        desktopView = new DesktopView(this, null);
        setContentView(desktopView);
        unityWindow.activity = this;
        unityWindow.mView = desktopView;
        desktopView.bindUnityWindow(unityWindow, this);
        updateTitle();
        // popups need the window's token, which the view has once it is attached
        desktopView.post(() -> {
            for (UnityWindow popup : unityWindow.pendingPopupWindows) {
                addPopupWindow(popup);
            }
            unityWindow.pendingPopupWindows.clear();
        });
    }

    @Override
    protected void onDestroy() {
        if (unityWindow != null && unityWindow.activity == this) {
            releaseResources();
            unityWindow.activity = null;
            unityWindow.mView = null;
            unityWindow.isActivityStarted = false;
        }
        super.onDestroy();
    }

    public void refreshWindow() {
        desktopView.updateLayoutSize();
        desktopView.postInvalidate();
    }

    public void updateTitle() {
        setTitle(unityWindow.title);
        setTaskDescription(new ActivityManager.TaskDescription(unityWindow.title, unityWindow.icon));
    }

    public void setIcon(Bitmap icon) {
        setTaskDescription(new ActivityManager.TaskDescription(unityWindow.title, icon));
    }

    public void minimizeWindow() {
        moveTaskToBack(true);
    }

    public void restoreWindow() {
        activate();
    }

    /** Brings this window's task to the front. */
    public void activate() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), 0);
    }

    public void setKeyboardLayoutId(int langId) {
        keyboardLayoutId = langId;
    }

    public void prepareClose() {
        desktopView.setClosing(true);
    }

    public void onWindowRemoving() {
        prepareClose();
    }

    public void releaseResources() {
        for (UnityWindow popup : new ArrayList<UnityWindow>(popupWindows)) {
            removePopupWindow(popup);
        }
        desktopView.recycleDisplayBitmap();
    }

    /** Shows a popup window of the remote app over this window, at its place within it. */
    public void addPopupWindow(UnityWindow window) {
        DesktopView view = new DesktopView(this, null);
        view.bindUnityWindow(window, this);
        window.mView = view;
        window.parentActivity = this;
        window.parentWin = unityWindow;
        window.isPopupCreated = true;
        window.popupWindow = new PopupWindow(view, window.rect.width(), window.rect.height());
        window.popupWindow.showAtLocation(desktopView, Gravity.NO_GRAVITY,
                window.rect.left - unityWindow.rect.left, window.rect.top - unityWindow.rect.top);
        popupWindows.add(window);
    }

    public void updatePopupWindow(UnityWindow window) {
        window.popupWindow.update(window.rect.left - unityWindow.rect.left,
                window.rect.top - unityWindow.rect.top, window.rect.width(), window.rect.height());
    }

    public void removePopupWindow(UnityWindow window) {
        window.popupWindow.dismiss();
        window.popupWindow = null;
        window.mView = null;
        popupWindows.remove(window);
    }

    public boolean hasMenuChild() {
        for (UnityWindow popup : popupWindows) {
            if (popup.type == UnityWindow.UNITY_WINDOW_TYPE_MENU) {
                return true;
            }
        }
        return false;
    }

    public boolean hasModalChild() {
        for (UnityWindow popup : popupWindows) {
            if (popup.attributes[UnityWindow.UNITY_WINDOW_ATTR_MODAL]) {
                return true;
            }
        }
        return false;
    }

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
