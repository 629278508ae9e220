/*
 * Shows a fixed screen and ends with RESULT_OK and the starting intent when its Done button is
 * pressed. The layout is rebuilt through initViews on creation and on every configuration change.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class DeviceAdminPrompt
   extends BaseActivity
   implements OnClickListener {

   private void initViews()
   {
      setContentView(R.layout.device_admin_prompt);
      // Add Toolbar Activity
      getToolbar();

      Button doneButton = (Button) findViewById(R.id.button_done);
      doneButton.setOnClickListener(this);
   }

   @Override
   public void onClick(View v)
   {
      // Each branch returns the starting intent unchanged: RESULT_CANCELED for the cancel id,
      // RESULT_OK for Done.
      switch (v.getId()) {
      case R.id.button_cancel:
         setResult(Activity.RESULT_CANCELED, getIntent());
         finish();
         break;
      case R.id.button_done:
         setResult(Activity.RESULT_OK, getIntent());
         finish();
         break;
      default:
         break;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      initViews();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      initViews();
   }
}
