/*
 * An alert dialog that shows the signed-in username and user principal from a custom layout, with
 * sign-out and cancel buttons wired to the listener passed in.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ShowAccountDialog extends AlertDialog {
    private String username;
    private String userPrincipal;
    private Context context;
    private LayoutInflater inflater;
    private OnClickListener signoutListener;

    public ShowAccountDialog(Context context, String username, String userPrincipal, OnClickListener signoutListener) {
        super(context);
        this.context = context;
        this.username = username;
        this.userPrincipal = userPrincipal;
        this.signoutListener = signoutListener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and buttons are set before super.onCreate, since AlertDialog builds its layout
        // from them there.
        View view = inflater.inflate(R.layout.show_account_view, null);
        TextView usernameView = view.findViewById(R.id.account_username);
        usernameView.setText(username);

        TextView userPrincipalView = view.findViewById(R.id.account_user_principal);
        userPrincipalView.setText(userPrincipal);

        setView(view);

        String signOutString = context.getString(R.string.action_signout);
        String cancelString = context.getString(R.string.action_cancel);
        // Both buttons get the same listener, which can tell them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        setButton(DialogInterface.BUTTON_POSITIVE, signOutString, signoutListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, cancelString, signoutListener);

        super.onCreate(savedInstanceState);
    }
}
