/*
 * Shows the log text from the launching intent, plus the contents of each file it lists, in a
 * TextView, then copies everything to the clipboard. A background thread reads the files and hands
 * text chunks to a Handler on the UI thread. A one-permit semaphore makes the reader wait until
 * the previous chunk has been appended before it sends the next one. A final acquire ensures the
 * clipboard copy happens only after the last chunk is shown.
 */
package com.vmware.view.client.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.concurrent.Semaphore;

public class LogDumpPrompt extends AppCompatActivity {

    private TextView logView;
    /**
     * One permit, taken before each message is sent and given back by the handler once that
     * message is handled, so at most one message waits on the UI thread at a time.
     */
    private Semaphore printSemaphore = new Semaphore(1);

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the UI thread and may touch logView.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message nMsg) {
            switch (nMsg.what) {
            case LOG_DATA:
                logView.append((String) nMsg.obj);
                printSemaphore.release();
                break;

            case COPY_CLIPBOARD:
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(
                        Context.CLIPBOARD_SERVICE);
                // The reader acquired the permit before sending this message, so every LOG_DATA
                // chunk has already been appended and the clip holds the whole log.
                ClipData clip = ClipData.newPlainText("arc_log", logView.getText());
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(LogDumpPrompt.this, R.string.copy_log_to_clipboard_done,
                        Toast.LENGTH_LONG).show();
                printSemaphore.release();
                break;

            default:
                break;
            }
        }
    };
    private static final int LOG_DATA = 1;
    private static final int COPY_CLIPBOARD = 2;

    /**
     * Blocks until the previous message has been handled, because only the UI-thread handler
     * releases the permit; calling this on the UI thread while the permit is held would therefore
     * never return.
     */
    private void appendLog(String data) {
        Message msg = handler.obtainMessage(LOG_DATA);
        msg.obj = data;
        try {
            // An interrupt is swallowed, and the message is still sent even though no permit was
            // taken.
            printSemaphore.acquire();
        } catch (Throwable e) { }
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logdump_prompt);
        logView = (TextView) findViewById(R.id.log_dump);
        // Reading runs on its own thread because appendLog blocks while waiting for the UI thread.
        new Thread() {
            @Override
            public void run() {
                Intent intent = getIntent();
                String vmwLog = intent.getStringExtra(Intent.EXTRA_TEXT);
                String[] logKlogArray = intent.getStringArrayExtra(Intent.EXTRA_STREAM);
                appendLog(vmwLog);
                // With no file list, only a notice is shown and the thread returns without sending
                // the clipboard copy.
                if (logKlogArray == null) {
                    appendLog(getString(R.string.log_not_detected));
                    return;
                } else {
                    for (String file : logKlogArray) {
                        Reader freader = null;
                        BufferedReader breader = null;
                        // Any failure while opening or reading a file drops that file's unsent
                        // buffer and moves on to the next file.
                        try {
                            File fd = new File(file);
                            freader = new FileReader(file);
                            breader = new BufferedReader(freader);
                            StringBuilder buf = new StringBuilder();
                            int cnt = 0;
                            buf.append("-------------" + fd.getName() + "------------\n");
                            // The count rises after every readLine, including the final null read,
                            // and a flush happens at 101. For a 250-line file this sends the
                            // header plus 101 lines, then 101 lines, then the last 48 lines after
                            // the 251st read returns null.
                            while(true) {
                                String line = breader.readLine();
                                if (line != null)
                                    buf.append(line + "\n");
                                cnt++;
                                if (cnt > 100) {
                                    appendLog(buf.toString());
                                    buf = new StringBuilder();
                                    cnt = 0;
                                }
                                // Checked after the flush test so the null read still counts
                                // toward the batch before the loop ends.
                                if (line == null)
                                    break;
                            }
                            // Sends the remainder; for an empty file this is just the header line.
                            appendLog(buf.toString());
                        } catch (Throwable e) {
                        } finally {
                            if (freader != null) {
                                try {
                                    freader.close();
                                } catch (Throwable e) { }
                            }
                            if (breader != null) {
                                try {
                                    breader.close();
                                } catch (Throwable e) { }
                            }
                        }
                    }
                }
                // Waits for the last chunk to be appended; the COPY_CLIPBOARD handler then
                // releases this permit.
                try {
                    printSemaphore.acquire();
                } catch (Throwable e) { }
                Message msg = handler.obtainMessage(COPY_CLIPBOARD);
                handler.sendMessage(msg);
            }
        }.start();
    }
}
