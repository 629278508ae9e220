package app.presentation;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.screen.DesktopView;

/**
 * DesktopPresentation class
 *
 * Android Presentation used to show Remote Desktop on secondary displays (multiple supported)
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DesktopPresentation extends Presentation {
    /**
     * Null until onCreate runs, which happens on the first show().
     */
    private DesktopView desktopView;

    public DesktopPresentation(Context context, Display display) {
        super(context, display);
    }

    public DesktopView getDesktopView() {
        return desktopView;
    }

    /**
     * Sets the desired display mode by specifying the id for the preferred mode.
     *
     * @param modeId The id of the preferred mode from the <code>Display.Mode</code> array, see
     * {@link Display#getSupportedModes()}.
     */
    public void setPreferredDisplayMode(int modeId) {
        // Android treats mode ID 0 as no preference, so startPresentation passes 0 when no mode
        // was chosen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredDisplayModeId = modeId;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.desktop_view; getDesktopView returns what is found here.
        setContentView(R.layout.presentation_screen);
        this.desktopView = (DesktopView) this.findViewById(R.id.desktop_view);
    }
}
