/*
 * Wraps a platform popup in a ChromeOsLibrary PopupWindow only when that library is available for
 * the popup's context, so its clipping can be turned off.
 */
package app.popup;

import chromeos.ChromeOsLibrary;

import com.google.android.chromeos.widget.PopupWindow;

public class PopupWrapper {
	private final PopupWindow popupWindow;

	public PopupWrapper(android.widget.PopupWindow popupWindow) {
		if (ChromeOsLibrary.isAvailable(popupWindow.getContentView().getContext())) {
			this.popupWindow = new PopupWindow(1, popupWindow);
		} else {
			this.popupWindow = null;
		}
	}

	public int setClippingDisabled(boolean disabled) {
		if (popupWindow == null) {
			// -1 means no wrapped window exists; otherwise the wrapped window's own result is
			// passed through.
			return -1;
		}

		return popupWindow.setClippingToTaskDisabled(disabled);
	}
}
