/*
 * Base class for keyboard panels. Subclasses supply showPopup, hidePopup and isShowing. toggle and
 * setShown call the listener's onShown or onHidden before the popup actually changes, so the
 * listener still sees the old visibility.
 */
package com.vmware.view.client.android.keyboard;

public abstract class PopupController {
    protected KeyboardManager manager;
    protected boolean updating;
    protected StateChangeListener listener;
    PopupController(KeyboardManager manager) {
        this.manager = manager;
    }

    protected abstract void hidePopup();
    protected abstract void showPopup();
    public abstract boolean isShowing();

    public void setSticky(boolean state) {
    }

    public void toggle() {
        if (isShowing()) {
            if (listener != null) {
                listener.onHidden();
            }
            hidePopup();
        } else {
            if (listener != null) {
                listener.onShown();
            }
            showPopup();
        }
    }

    /**
     * Hides and reshows a visible panel, with updating set to true through both toggles. A hidden
     * panel stays hidden, and the listener is notified each time.
     */
    public void refresh() {
        updating = true;
        boolean wasShowing = isShowing();
        if (wasShowing) {
            toggle();
        }
        if (wasShowing) {
            toggle();
        }
        updating = false;
    }

    public void setShown(boolean state) {
        if (isShowing() == state) {
            return;
        }
        if (state) {
            if (listener != null) {
                listener.onShown();
            }
            showPopup();
        } else {
            if (listener != null) {
                listener.onHidden();
            }
            hidePopup();
        }
    }

    public void setListener(StateChangeListener listener) {
        this.listener = listener;
    }
}
