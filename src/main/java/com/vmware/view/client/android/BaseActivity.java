/*
 * Base activity that connects each screen to a shared host container, tracks its own paused and
 * finishing state, and shows three dialogs chosen by numeric id. onCreate reads intent extras and,
 * unless told otherwise, registers with the container that the application provides. After that,
 * finish, onPause and onResume report back to that host, so a subclass must not bypass these
 * overrides. Subclasses plug in through onResumeHook and onPauseHook and set their content through
 * the layout delegate. Each resume may raise a log-enabled warning and an upgrade warning, and the
 * upgrade dialog's buttons schedule or cancel a delayed background work request.
 */
package com.vmware.view.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BaseActivity extends AppCompatActivity implements DesktopState {

    private final String logTag = "ActivityPrompt";

    /**
     * Receives every setContentView call and every configuration change, so layout inflation goes
     * through it rather than through the platform method.
     */
    protected LayoutHelper delegate = new LayoutHelper(this);

    /**
     * Mirrors the upgrade dialog's checkbox and is read only when a dialog button runs
     * updateAutoUpgradeWork.
     */
    private boolean suppressUpgradeWarning = false;

    /**
     * Handle of the work this instance last enqueued, kept so it can be cancelled; a fresh
     * activity instance starts with null and cannot reach requests enqueued by earlier instances.
     */
    private OneTimeWorkRequest upgradeWork = null;

    /**
     * Runs when either upgrade dialog button is pressed. If the checkbox was ticked, it cancels
     * any held request, stores the suppressed flag and a timestamp, and enqueues a one-shot
     * AutoUpgradeWoker run two days later. If the box was unticked, it only cancels the held
     * request and leaves the stored preferences as they are.
     */
    private void updateAutoUpgradeWork() {
        if (suppressUpgradeWarning) {
            if (upgradeWork != null) {
                WorkManager.getInstance(getApplicationContext()).cancelWorkById(upgradeWork.getId());
            }
            upgradeWork = null;
            SharedPreferencesUtil.setUpgradeDialogSuppressed(true);
            SharedPreferencesUtil.recordUpgradeTimestamp();
            upgradeWork = new OneTimeWorkRequest.Builder(AutoUpgradeWoker.class)
                .setInitialDelay(2L, TimeUnit.DAYS)
                .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(upgradeWork);
        } else {
            if (upgradeWork != null) {
                WorkManager.getInstance(getApplicationContext()).cancelWorkById(upgradeWork.getId());
            }
            upgradeWork = null;
        }
    }

    /**
     * Installs the toolbar as the action bar with its title hidden, and returns null when the
     * current layout has no view with the toolbar id.
     */
    protected Toolbar getToolbar() {
        return initToolbar(false);
    }

    protected Toolbar initToolbar(boolean showHomeButton) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return null;
        }

        // Title and logo are set before the toolbar becomes the action bar. The other branch turns
        // title display off afterwards because getSupportActionBar is only non-null once
        // setSupportActionBar has run.
        if (showHomeButton) {
            toolbar.setTitle(R.string.activity_title);
            toolbar.setLogo(R.drawable.logo);
            setSupportActionBar(toolbar);
        } else {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        return toolbar;
    }

    /**
     * Reads the log switch from the app preferences, giving false when it was never set; onResume
     * uses it to decide whether to show the log warning.
     */
    protected boolean isLogEnabled() {
        return Utility.getAppSharedPreferences(this).getBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", false);
    }

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    /**
     * getPackageInfo throws when the package is absent, so any exception is logged and treated as
     * not installed.
     */
    protected boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            Logger.error(logTag, "" + e.getMessage());
            return false;
        }
    }

    // indicate this activity is created by other activity
    private boolean hasParent;
    private VMwareViewBaseActivity parentHost;

    // lifecycle flags
    private boolean paused;
    private boolean finishing;

    /**
     * A standalone activity finishes normally. A hosted one first unregisters as the host's prompt
     * handler and, if it was never paused, also clears the host's saved intent. The finishing flag
     * is then set so the onPause that follows skips onPauseHook.
     */
    @Override
    public void finish() {
        VMwareViewBaseActivity host = parentHost;
        if (host == null) {
            super.finish();
            return;
        }

        host.setPromptHandler(null);

        if (!paused) {
            // finished without being paused first
            host.clearSavedIntent();
        }

        finishing = true;
        super.finish();
    }

    protected void onResumeHook() {}

    protected void onPauseHook() {}

    @Override
    public void showPrompt(int id, Bundle args) {
        showDialog(id, args);
    }

    /**
     * Passes an action and its arguments into the host's saved intent, and does nothing for an
     * activity without a host.
     */
    protected void notifyParent(String action, ArrayList<String> magicArguments) {
        if (parentHost == null) {
            return;
        }
        parentHost.updateSavedIntent(action, magicArguments);
    }

    /**
     * Clearing needLogCheck here makes the onResume that follows a returning child activity skip
     * the log warning; onResume re-arms the flag at its end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        needLogCheck = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.applyConfiguration(newConfig);
    }

    /**
     * Intent extras drive setup: the log check defaults to off and hosting defaults to on. When
     * hosting, the container comes from the application, which must implement ActivityProvider. If
     * the container is null, the method returns early and the activity runs without a host.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        needLogCheck = intent.getBooleanExtra("com.vmware.view.client.android.NeedCheckLogOption", false);

        hasParent = intent.getBooleanExtra("com.vmware.view.client.android.SetParentActivity", true);
        if (hasParent) {
            parentHost = ((ActivityProvider)getApplication()).getContainer();
            if (parentHost == null) {
                return;
            }

            parentHost.setPromptHandler(this);
        }

        paused = false;
        finishing = false;
    }

    /**
     * Builds the dialogs for the ids passed to showDialog. The platform calls this once per id and
     * reuses the dialog afterwards, so the args of the first showing of 1000 set its title and
     * message. Unknown ids give null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 1000:
                AlertDialog.Builder errbuilder = new AlertDialog.Builder(this);
                errbuilder.setPositiveButton(R.string.error_confirm, null);
                errbuilder.setTitle(args.getString("FORWARD_ERROR_TITLE"));
                errbuilder.setMessage(args.getString("FORWARD_ERROR_MESSAGE"));
                errbuilder.setCancelable(false);
                // This listener is set after the plain confirm button, so it is the one that stays
                // attached; OK sets result code 1001 and finishes the activity.
                errbuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            Logger.error(logTag, "Unknown button");
                            return;
                        }

                        setResult(1001, null);
                        finish();
                    }
                });
                return errbuilder.create();
            case 2000:
                AlertDialog.Builder logbuilder = new AlertDialog.Builder(this);
                logbuilder.setTitle(R.string.warn_log_enable_title);
                logbuilder.setMessage(R.string.warn_log_enable_msg);
                logbuilder.setPositiveButton(R.string.action_ok, null);
                logbuilder.setCancelable(false);
                Dialog ad = logbuilder.create();
                ad.setCanceledOnTouchOutside(false);
                return ad;

            case 3000:
                // build warning dialog
                AlertDialog.Builder diagBuilder = new AlertDialog.Builder(this);
                diagBuilder.setTitle(R.string.warning_title);

                LinearLayout layout = new LinearLayout(this);
                layout.setPadding(50, 30, 50, 30);
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView view = new TextView(this);
                view.setText(R.string.warn_upgrade_omnissa_horizon);
                
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(R.string.warn_not_show_again);
                checkBox.setChecked(false);
                // Only records the choice. Nothing is saved until a button runs
                // updateAutoUpgradeWork, so ticking the box and then leaving the dialog with the
                // back key saves nothing.
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        BaseActivity.this.suppressUpgradeWarning = isChecked;
                    }
                });
                
                layout.addView(view);
                layout.addView(checkBox);
                diagBuilder.setView(layout);

                // Applies the checkbox choice, opens the client's store page in a viewer and
                // dismisses the dialog.
                diagBuilder.setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseActivity.this.updateAutoUpgradeWork();
                        // open the store page of the app
                        final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.omnissa.horizon.client.android"));

                        // Launch the browser
                        startActivity(intent);

                        dialog.dismiss();
                    }
                });

                // Applies the checkbox choice in the same way but does not open the store.
                diagBuilder.setNegativeButton(R.string.Acknowledge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseActivity.this.updateAutoUpgradeWork();
                        // close warning dialog
                        dialog.dismiss();
                    }
                });

                Dialog dialog = diagBuilder.create();
                // Only touches outside the dialog are blocked; the dialog itself stays cancelable,
                // and cancelling it runs neither button listener.
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            default:
                return null;
        }
    }

    private boolean needLogCheck;

    /**
     * onPauseHook is skipped once finish has run, so subclasses do no pause work for a screen that
     * is closing; the host is told the activity is paused in either case.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!finishing) {
            onPauseHook();
        }

        paused = true;

        VMwareViewBaseActivity host = parentHost;
        if (host != null) {
            host.setPausedState(true);
        }
    }

    /**
     * The host hears of the resume before the hook runs. Dialog 2000 shows when the log check is
     * armed and logging is enabled. Dialog 3000 shows on every resume while the warning is not
     * suppressed and the package is missing. needLogCheck is re-armed last, so only the first
     * resume (unless the extra asked for the check) and a resume after onActivityResult skip the
     * log warning.
     */
    @Override
    protected void onResume() {
        super.onResume();

        VMwareViewBaseActivity host = parentHost;
        if (host != null) {
            host.setPausedState(false);
        }

        onResumeHook();

        paused = false;

        if (needLogCheck && isLogEnabled()) {
            showDialog(2000);
        }

        if (!SharedPreferencesUtil.isUpgradeDialogSuppressed() && !this.isPackageInstalled("com.omnissa.horizon.client.android")) {
            this.showDialog(3000);
        }
        needLogCheck = true;
    }

    /**
     * Sets a cancelled result and goes through the overridden finish, so a hosted activity still
     * unregisters from its host.
     */
    @Override
    public void cancelAndFinish() {
        this.setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Routes the layout to the delegate instead of the platform's content view.
     */
    @Override
    public void setContentView(int layoutResID) {
        delegate.setContentLayout(layoutResID);
    }
}
