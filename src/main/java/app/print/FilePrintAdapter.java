/*
 * Feeds an already written file to the Android print framework as one document. The framework
 * calls onLayout first, then onWrite, which copies the file into the destination descriptor, and
 * finally onFinish, which hands the path back through the shared handler as a PRINT_END message so
 * the owner can delete the file.
 */
package app.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.vmware.view.client.android.print.PrintManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePrintAdapter extends PrintDocumentAdapter {
	private String filePath;
	private Handler handler;

	public FilePrintAdapter(String filePath, Handler handler) {
		this.filePath = filePath;
		this.handler = handler;
	}

	@Override
	public void onFinish() {
		// Without a handler the temporary file is never removed. PRINT_END carries the full
		// path.
		if (handler != null) {
			// ask the helper to delete the temporary file
			Message msg = handler.obtainMessage(PrintManager.PRINT_END,
					filePath);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes,
			PrintAttributes newAttributes,
			CancellationSignal cancellationSignal,
			LayoutResultCallback callback, Bundle extras) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
			return;
		}

		// The page count is left unset, so the framework treats it as unknown; the name is the
		// document label it shows.
		PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("print.pdf")
				.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
				.build();

		// true marks the layout as changed, so the framework requests content again instead of
		// reusing an earlier write.
		callback.onLayoutFinished(pdi, true);
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
			CancellationSignal cancellationSignal, WriteResultCallback callback) {
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(filePath);
			output = new FileOutputStream(destination.getFileDescriptor());

			byte[] buf = new byte[1024];
			int bytesRead;
			// Copies in chunks of up to 1024 bytes until read returns -1 at end of file; a
			// 2500-byte file takes writes of 1024, 1024 and 452.
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}

			// The requested pages are ignored; on success the whole file is reported as written.
			callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });

		} catch (FileNotFoundException ee) {
			ee.printStackTrace();
			callback.onWriteFailed(ee.toString());
		} catch (Exception e) {
			e.printStackTrace();
			callback.onWriteFailed(e.toString());
		} finally {
			// Closing in finally releases the descriptor and the file on success and failure
			// alike; a close error is only logged.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
