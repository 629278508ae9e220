package com.vmware.view.client.android;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.cdk.Client;
import com.vmware.view.client.android.settings.SettingsActivity;

import java.util.ArrayList;

/**
 * The host of the sign-in flow, which VMwareViewPcoipActivity extends.
 */
public abstract class VMwareViewBaseActivity extends AppCompatActivity {

    // issue 5: the members AccessPolicyController calls
    /**
     * True while the desktop is the current view.
     */
    public boolean isSmartcardLoginFlow;

    public String getWs1AppUrl(AccessPolicyController.Ws1Info ws1Info) {
        return Client.createWs1AppUrl(ws1Info);
    }

    public String getWs1WebUrl(AccessPolicyController.Ws1Info ws1Info) {
        return Client.createWs1WebUrl(ws1Info);
    }

    /**
     * Ends the flow: closes this activity.
     */
    public void quitApp() {
        finish();
    }

    // issue 4: the members BaseActivity calls on its host
    /**
     * The screen this host started and that is in front of it, or null.
     */
    protected DesktopState promptHandler;
    /**
     * The intent the current screen was started with, to start it again; null when there is none.
     */
    protected Intent savedIntent;
    protected boolean promptPaused;

    public void setPromptHandler(DesktopState prompt) {
        promptHandler = prompt;
    }

    public void clearSavedIntent() {
        savedIntent = null;
    }

    /**
     * Keeps a list the screen changed in its saved intent, so a restart shows it.
     */
    public void updateSavedIntent(String extraName, ArrayList<String> values) {
        if (savedIntent != null) {
            savedIntent.putStringArrayListExtra(extraName, values);
        }
    }

    public void setPausedState(boolean paused) {
        promptPaused = paused;
    }

    /**
     * The settings screen opened over this host, so the host can reach it while it shows.
     */
    protected SettingsActivity settingsActivity;

    public void registerActivity(SettingsActivity activity) {
        settingsActivity = activity;
    }
}
