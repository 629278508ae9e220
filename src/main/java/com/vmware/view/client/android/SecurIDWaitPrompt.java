/*
 * Shows one non-cancelable dialog over the main layout. On create it displays dialog 0, built from
 * the wait-message layout with a title and an OK button. Pressing OK returns RESULT_OK and
 * finishes the activity; because the dialog cannot be cancelled, this is the only way out.
 * LayoutHelper reapplies the layout when the configuration changes.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class SecurIDWaitPrompt extends BaseActivity {
    private LayoutHelper layoutHelper = new LayoutHelper(this);

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutHelper.applyConfiguration(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutHelper.setContentLayout(R.layout.main);
        getToolbar();
        // showDialog(0) builds its dialog through onCreateDialog below.
        showDialog(0);
    }

    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 0) {
            // Inflate the wait message from XML
            View messageView =
                    LayoutInflater.from(this).inflate(R.layout.securid_wait_prompt, null);
            // Build the Alert Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.securid_wait_title);
            builder.setView(messageView);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The intent that started the activity is returned unchanged as the result
                    // data.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            });

            // Return the dialog
            return builder.create();
        } else {
            return super.onCreateDialog(id, args);
        }
    }
}
