/*
 * As soon as it is created, grants the backup permission for a fixed package name through Utility,
 * then finishes right away with result code 1001 and no screen of its own.
 */
package com.vmware.view.client.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.util.Utility;

public class GrantContentProviderPermissionActivity extends AppCompatActivity {
   private final static Integer resultCode = 1001;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Utility.getInstance().grantBackupPermission(this, "com.omnissa.horizon.client.android");
      setResult(resultCode);
      finish();
   }
}
