/*
 * Application object that tracks the resumed activity and the most recently created session base
 * activity through lifecycle callbacks, and hands them out through ActivityProvider. onCreate
 * saves the previous default uncaught-exception handler and installs CrashReporter. CrashReporter
 * needs a resumed activity: it dumps logcat to a file, shows a crash dialog on its own looper
 * thread, and ends the process on either button, first offering to mail debug info and the log
 * when OK is chosen. With no resumed activity, the crash goes to the saved handler instead. Public
 * fields hold launch-item, certificate and URI state for other classes.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Configuration;

import com.vmware.view.client.android.cdk.LaunchItemConnection;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import smartcard2.VirtualSmartCard;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VMwareViewApplication extends Application implements Application.ActivityLifecycleCallbacks, ActivityProvider,
        Configuration.Provider {
    public LaunchItemConnection launchItemConnections[];
    public int certificateIndex;
    public X509Certificate[] serverCertificates;
    /**
     * Insertion order is kept, so iteration returns certificates in the order they were added.
     */
    public Map<X509Certificate, VirtualSmartCard> certificateInfos = new LinkedHashMap<X509Certificate, VirtualSmartCard>();
    public Uri launchUri;
    /**
     * Non-null only between resume and pause, so it names the foreground activity that
     * CrashReporter relies on.
     */
    private Activity currentActivity;
    private VMwareViewBaseActivity sessionActivity;
    /**
     * The handler that was in place before onCreate replaced it; a crash with no resumed activity
     * is passed to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;


    /**
     * crashCause and logFile are set in uncaughtException before the dialog exists, and onClick
     * reads them.
     */
    class CrashReporter implements Thread.UncaughtExceptionHandler, DialogInterface.OnClickListener {

        private Throwable crashCause;
        private File logFile = null;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The activity may have paused while the dialog was up; in that case the process is
            // killed without sending anything.
            final Activity activity = currentActivity;
            if (activity == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }

            Context context = activity;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                // No app handles ACTION_SEND for the mail type, so a dialog activity explains that
                // instead.
                if(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                    Intent dialogIntent = new Intent();
                    dialogIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            context.getString(R.string.dialog_no_suitable_email_client));
                    dialogIntent.setClass(context, DialogActivity.class);
                    context.startActivity(dialogIntent);
                } else {
                    final String subject = context.getString(R.string.log_send_subject);
                    final String note = context.getString(R.string.log_mail_note);
                    final StringBuilder body = new StringBuilder();
                    final Map<String, String> infos = LogReporter.collectDebugInfo(context);
                    for (String key : infos.keySet()) {
                        final String value = infos.get(key);
                        body.append(key);
                        // A value that is exactly a newline is written after the key with no
                        // separator, leaving the key on its own line followed by a blank line.
                        if (!"\n".equals(value)) {
                            body.append(" : ");
                        }
                        body.append(value).append("\n");
                    }
                    final String chooser = context.getString(R.string.log_report_choose);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    SharedPreferences prefs = Utility.getAppSharedPreferences(context);
                    String sLogReceiver = prefs.getString("send_log_email","");
                    if (!TextUtils.isEmpty(sLogReceiver)) {
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sLogReceiver});
                    }
                    Intent i;
                    // Without a dumped log, the stack trace goes into the body; with one, the file
                    // is attached through LogReporter's share chooser.
                    if (logFile == null) {
                        body.append(Log.getStackTraceString(crashCause)).append("\n").append(note);
                        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
                        i = Intent.createChooser(intent, chooser);
                    } else {
                        body.append("\n").append(note);
                        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
                        List<File> files = new ArrayList<File>();
                        files.add(logFile);
                        i = LogReporter.createShareChooser(activity, intent, chooser, files);
                    }
                    context.startActivity(i);
                }
            }

            // Either button ends here: the activity is finished and the process killed, so the app
            // does not continue after the crash.
            try {
                currentActivity.finish();
            } catch (Exception e) {
                // Ignore it.
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            final Activity activity = currentActivity;
            // With no foreground activity to host a dialog, the crash goes to the saved handler,
            // or is dropped if there was none.
            if (activity == null) {
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
                return;
            }
            crashCause = ex;

            Context context = activity;
            ex.printStackTrace();
            logFile = LogReporter.dumpLogcat(context, context.getFilesDir(), LogReporter.crashLogName());

            final String title = context.getString(R.string.dialog_crash_title);
            final String message = String.format(context.getString(R.string.dialog_crash_message),
                    context.getString(context.getApplicationInfo().labelRes), context.getPackageName());
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            // The dialog runs on a new thread with its own Looper because the crashing thread is
            // stuck inside this handler and cannot process dialog messages; Looper.loop keeps that
            // thread alive until the process is killed.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    // The dialog is not cancelable, so only OK or Cancel closes it, and both go to
                    // onClick.
                    builder.setTitle(title).setMessage(message).setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, CrashReporter.this)
                        .setPositiveButton(android.R.string.ok, CrashReporter.this).show();
                    Looper.loop();
                }
            }.start();
        }
    }

    @Override
    public VMwareViewBaseActivity getContainer() {
        return sessionActivity;
    }

    @Override
    public Activity getActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only session base activities are tracked, and the last one created wins.
        if (activity instanceof VMwareViewBaseActivity) {
            sessionActivity = (VMwareViewBaseActivity) activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only if the destroyed activity is the stored one, so a newer one is kept.
        if (sessionActivity == activity) {
            sessionActivity = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on every pause, so between a pause and the next resume no activity is current.
        currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before it is replaced, so that CrashReporter can delegate to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());
        registerActivityLifecycleCallbacks(this);
        SharedPreferencesUtil.setAppContext(this);
    }

    /**
     * WorkManager starts on demand with this configuration (the upgrade prompt's worker).
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
