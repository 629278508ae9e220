/*
 * Builds one of two dialogs, picked by the EXTRA_DIALOG_ID argument, for the connection stored
 * under EXTRA_LAUNCH_ITEM_CONNECTION. Each user choice is handed to the callback set through
 * setCallback; the fragment carries out no action itself. The callback must be set before a choice
 * is made, since the click handlers call it with no null check.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vmware.view.client.android.cdk.LaunchItemConnection;

/**
 * Creates the menu dialog for a recent connection list item.
 * Proposes to add a shortcut or remove the item
 * from the connection list.
 * <p>
 * Also makes dialog proposing to set shortcut name.
 */
  public class RecentItemsDialogFragment extends  androidx.fragment.app.DialogFragment {
    /**
     * Set only by setCallback and not saved in the arguments, so a fragment the system recreates
     * has none.
     */
    RecentItemsCallback callback;

    /**
     * Positions follow the recent_connection_menu_items array: 0 asks for a shortcut and 1 removes
     * the connection. A list dialog closes after an item tap, and this one also closes on a touch
     * outside it.
     */
    private Dialog createRecentItemMenuDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        final LaunchItemConnection connection =
                        getArguments().getParcelable("EXTRA_LAUNCH_ITEM_CONNECTION");

        builder.setItems(R.array.recent_connection_menu_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                case 0: // Add shortcut
                        callback.onShortcutRequested(connection);
                    break;
                case 1: // Remove item
                        callback.onConnectionRemoved(connection);
                }

            }
        });

        Dialog alert = builder.create();

        alert.setCanceledOnTouchOutside(true);

        return alert;
    }

    private Dialog createShortcutDialog() {

        final LaunchItemConnection connection =
                (LaunchItemConnection)getArguments().getParcelable("EXTRA_LAUNCH_ITEM_CONNECTION");

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.prompt_for_the_name_of_shortcut);

        LayoutInflater factory = LayoutInflater.from(context);
        View view = factory.inflate(R.layout.create_shortcut, null);

        final TextView promptView = (TextView) view.findViewById(R.id.prompt_text);
        // The prompt starts hidden and empty and appears only after an empty name is submitted.
        promptView.setVisibility(View.GONE);
        promptView.setText("");

        final EditText nameEdit = (EditText) view.findViewById(R.id.shortcut_name_edit);
        // Prefills the connection's name, so pressing OK without edits names the shortcut after
        // the connection.
        nameEdit.setText(connection.name);
        builder.setView(view);

        builder.setPositiveButton(R.string.action_ok, null);
        builder.setNegativeButton(R.string.action_cancel, null);

        final AlertDialog dialog = builder.create();

        // The OK listener is installed in onShow, once the button exists, to replace the builder's
        // handling, which would close the dialog on any press. That lets an empty name keep the
        // dialog open with an inline error.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String name = nameEdit.getText().toString();
                        // isEmpty checks only for zero length, so a name made of spaces is
                        // accepted.
                        if (TextUtils.isEmpty(name)) {
                            promptView.setText(getString(R.string.error_shortcut_name_should_not_be_empty));
                            promptView.setVisibility(View.VISIBLE);
                        } else {
                            callback.onShortcutNamed(connection, name);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Only ids 2 and 3 are handled; any other id logs an error and returns null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        int dialogId = args.getInt("EXTRA_DIALOG_ID");

        Dialog result = null;

        switch (dialogId) {
        case 2: // shortcut name
            result = createShortcutDialog();
            break;
        case 3: // recent item menu
            result = createRecentItemMenuDialog();
            break;
        default:
            Logger.error("RecentItemsDialogFragment", "Unknown dialog id " + dialogId);
        }

        return result;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface RecentItemsCallback {
        void onShortcutRequested(LaunchItemConnection launchItemConnection);
        void onShortcutNamed(LaunchItemConnection launchItemConnection, String shortcutName);
        void onConnectionRemoved(LaunchItemConnection launchItemConnection);
    }

    public void setCallback(RecentItemsCallback callback) {
        this.callback = callback;
    }
};
