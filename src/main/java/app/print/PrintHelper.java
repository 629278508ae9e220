/*
 * Receives print requests and results from PrintManager as handler messages and acts on them on
 * the handler's thread. A PRINT_START file name is resolved to a cache path and printed either
 * through PrintActivity or through the system print service with a FilePrintAdapter, which posts
 * PRINT_END back to the same handler so the temporary file is deleted. Failure messages show a
 * toast, and an internal failure also removes the cached file.
 */
package app.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.text.TextUtils;
import android.widget.Toast;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.print.PrintActivity;
import com.vmware.view.client.android.print.PrintManager;
import com.vmware.view.client.android.unity.UnityManagerImpl;
import com.vmware.view.client.android.util.Utility;
import com.vmware.view.client.android.Logger;

import java.io.File;

public final class PrintHelper {
	/**
	 * With no Looper argument the handler binds to the thread that constructs PrintHelper, which
	 * must therefore have a looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// print the given file
			case PrintManager.PRINT_START: {
				// PRINT_START and PRINT_FAILED_INERNAL carry a file name that is resolved against
				// the cache directory. PRINT_END carries an already full path.
				String fileName = (String) msg.obj;
				String path = Utility.getCacheFilePath(context, fileName);
				printFile(path);
				break;
			}

			// delete the temporary print file
			case PrintManager.PRINT_END: {
				String path = (String) msg.obj;
				// A null or empty path, or a file that is already gone, leaves nothing to delete.
				if (!TextUtils.isEmpty(path)) {
					File f = new File(path);
					if (f.exists()) {
						f.delete();
						Logger.debug("PrintHelper",
								"remove the temp print file " + path
										+ " success");
					}
				}

				break;
			}
			// internal error
			case PrintManager.PRINT_FAILED_INERNAL:
				Toast.makeText(context, R.string.print_job_failed_internal_error,
						Toast.LENGTH_SHORT).show();
				String path = (String) msg.obj;
				File f = new File(Utility.getCacheFilePath(context, path));
				if (f.exists()) {
					f.delete();
				}
				break;
			// not enough storage
			case PrintManager.PRINT_FAILED_LACK_STORAGE:
				Toast.makeText(context, R.string.print_job_failed_lack_storage,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private Context context;

	public PrintHelper(Context context) {
		this.context = context;
		// The handler field is initialised before this body runs, so it is ready when passed on.
		PrintManager.setHandler(handler);
	}

	private void printFile(String path) {
		// On ChromeOS printing goes through PrintActivity, with the path in the PRINT_FILE extra.
		// Elsewhere it goes through the system print service.
		if (Utility.isChromeOs()) {
			Intent intent = new Intent();
			intent.setClass(context, PrintActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
			intent.putExtra(PrintManager.PRINT_FILE, path);
			context.startActivity(intent);
		} else {
			android.print.PrintManager print = null;

			// The print service is fetched from an Activity; when the context is not one, the
			// focused window's activity is used.
			if (context instanceof Activity) {
				print = (android.print.PrintManager) context
						.getSystemService(Context.PRINT_SERVICE);
			} else {
				Activity activity = com.vmware.view.client.android.unity.UnityManagerImpl
						.getInstance().getFocusedWindow().activity;
				print = (android.print.PrintManager) activity
						.getSystemService(Context.PRINT_SERVICE);
			}

			// The same handler goes to the adapter so its PRINT_END message returns here for
			// cleanup.
			if (print != null) {
				PrintDocumentAdapter printAdapter = new FilePrintAdapter(path,
						handler);
				print.print("print", printAdapter, null);
			} else {
				Logger.error("PrintHelper", "Can not get system print service");
			}
		}
	}
}
