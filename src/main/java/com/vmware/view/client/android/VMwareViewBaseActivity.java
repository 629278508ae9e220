package com.vmware.view.client.android;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.cdk.Client;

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
}
