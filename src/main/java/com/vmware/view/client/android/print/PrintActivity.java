/*
 * Runs one print job for a file named in the launch intent and closes itself when the job ends or
 * fails. onCreate posts PRINT_START to its own handler, and that handler's switch drives the whole
 * job. It starts the system print service with a FilePrintAdapter that gets the same handler, and
 * it answers end and failure messages by deleting the temporary file, showing a toast where needed
 * and finishing the activity.
 */
package com.vmware.view.client.android.print;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.util.Utility;

import app.print.FilePrintAdapter;

import java.io.File;

public class PrintActivity extends AppCompatActivity {

   /**
    * The adapter receives messageHandler, so the messages it sends come back to the switch below.
    */
   private void startPrint(String file){
       android.print.PrintManager printMgr = (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
       String jobName = "print";
       printMgr.print(jobName,new FilePrintAdapter(file, messageHandler),null);
   }

    /**
     * Created with no looper argument, so it runs on the thread that builds the activity, and the
     * cases run one at a time there.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what){
                case PrintManager.PRINT_START:
                    startPrint((String) msg.obj);
                    break;
                // Here msg.obj is used directly as the file path.
                case PrintManager.PRINT_END:
                    String currentFile = (String)msg.obj;
                    if(!TextUtils.isEmpty(currentFile)){
                        File file = new File(currentFile);
                        if(file.exists()){
                            file.delete();
                            Logger.debug("PrintActivity","remove the temp print file " + currentFile +" success");
                        }
                    }
                    PrintActivity.this.finish();
                    break;
                // Unlike PRINT_END, msg.obj is treated as a name and resolved through
                // Utility.getCacheFilePath before the file is deleted.
                case PrintManager.PRINT_FAILED_INERNAL:
                    Toast.makeText(PrintActivity.this,R.string.print_job_failed_internal_error, Toast.LENGTH_SHORT).show();
                    currentFile = (String)msg.obj;
                    File file = new File(Utility.getCacheFilePath(PrintActivity.this, currentFile));
                    if(file.exists()){
                        file.delete();
                    }
                    PrintActivity.this.finish();
                    break;
                case PrintManager.PRINT_FAILED_LACK_STORAGE:
                    Toast.makeText(PrintActivity.this,R.string.print_job_failed_lack_storage,Toast.LENGTH_LONG).show();
                    PrintActivity.this.finish();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String file = intent.getStringExtra(PrintManager.PRINT_FILE);
        // Posting instead of calling startPrint directly means the job starts only after onCreate
        // has returned.
        Message msg = messageHandler.obtainMessage(PrintManager.PRINT_START,file);
        messageHandler.sendMessage(msg);
    }
}
