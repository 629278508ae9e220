/*
 * Shows a disclaimer screen built from the AuthInfo carried in the launching intent and reports
 * the user's choice back to the caller as the activity result. Both onCreate and
 * onConfigurationChanged rebuild the whole screen through initLayout, so the views and click
 * listeners are found and wired again after every configuration change.
 */
package com.vmware.view.client.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.AuthInfo;

/**
 * Shows the disclaimer label from the AuthInfo extra. Done returns RESULT_OK and cancel
 * returns RESULT_CANCELED, both with the launching intent.
 */
public class DisclaimerPrompt extends ServerInfoActivity {
   protected Button cancelButton;
   protected Button doneButton;
   protected TextView disclaimerText;

   private void initLayout() {
      this.setContentView(R.layout.disclaimer_prompt);
      this.getToolbar();
      this.initViews();
      // The AuthInfo extra must be present; if it is missing, authInfo is null and setting the
      // label on the next lines throws.
      AuthInfo authInfo = (AuthInfo)this.getIntent().getSerializableExtra("com.vmware.view.client.android.cdk.authInfo.AuthInfo");
      this.disclaimerText = (TextView)this.findViewById(R.id.text_disclaimer);
      this.disclaimerText.setText(authInfo.label);
      this.doneButton = (Button)this.findViewById(R.id.button_done);
      this.cancelButton = (Button)this.findViewById(R.id.button_cancel);
      this.doneButton.setOnClickListener(this);
      // Making Done focusable in touch mode lets requestFocus succeed even when the user is
      // touching the screen, so Done starts out focused.
      this.doneButton.setFocusable(true);
      this.doneButton.setFocusableInTouchMode(true);
      this.doneButton.requestFocus();
      this.cancelButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View view) {
      // The superclass's click handling runs first, before this method sets any result or
      // finishes.
      super.onClick(view);
      int id = view.getId();
      if(id != R.id.button_cancel) {
         if(id == R.id.button_done) {
            this.setResult(RESULT_OK, this.getIntent());
            this.finish();
         }
      } else {
         this.setResult(RESULT_CANCELED, this.getIntent());
         this.finish();
      }

   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Because this callback is reached instead of a restart, the activity is not recreated, so
      // the layout is inflated again here to match the new configuration.
      this.initLayout();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.initLayout();
   }
}
