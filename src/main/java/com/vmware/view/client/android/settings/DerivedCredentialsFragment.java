/*
 * Lets the user manage virtual smart cards and switch derived credentials on or off. Each onResume
 * starts a worker thread that lists cards from SmartcardManager, drops every card whose key
 * certificate cannot be read or has expired, and posts the result to mHandler. The handler then
 * refreshes mCardList, which CardListAdapter shares, and recomputes the checkbox state. Adding a
 * card first asks for the device credential when the device is secure (except on Chrome OS), then
 * opens the PIN prompt. Removing a card happens through a long-click dialog.
 */
package com.vmware.view.client.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.derivedcredentials.CardCertificatePrompt;
import com.vmware.view.client.android.derivedcredentials.PinCodeInputPrompt;
import com.vmware.view.client.android.derivedcredentials.SmartcardManager;
import com.vmware.view.client.android.util.SharedPreferencesUtil;
import com.vmware.view.client.android.util.Utility;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class DerivedCredentialsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "DerivedCredentialsFragment";
    /**
     * Request code for the device-credential confirmation; its result is handled in
     * onActivityResult.
     */
    private static final int REQ_DEVICE_CREDENTIAL = 1;
    private static final int MSG_CARD_DELETED = 1;
    private static final int MSG_REFRESH_LIST = 2;
    /**
     * The upper limit on stored cards, checked both before asking for the credential and again
     * after it is confirmed.
     */
    private static final int MAX_CARD_COUNT = 10;
    private static final String EXTRA_CARDS = "cards";

    private CheckBox mEnabledCheckbox;
    private TextView mTextView;
    private ListView mListView;
    private ProgressBar mProgressBar;

    private SmartcardManager mSmartcardManager;
    private KeyguardManager mKeyguardManager;

    /**
     * This same list instance is handed to CardListAdapter, so it must be changed in place and
     * never reassigned, or the adapter would go stale.
     */
    private List<VirtualSmartCard> mCardList = new ArrayList<VirtualSmartCard>();
    private CardListAdapter mCardListAdapter;

    /**
     * The handler is created when the fragment is constructed, so messages from the worker thread
     * in refresh() are handled on that thread, where touching views is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CARD_DELETED : {
                    // obj is the card captured when the long-click dialog opened.
                    mCardList.remove(msg.obj);
                    mCardListAdapter.notifyDataSetChanged();
                    updateEnableDerivedCredentialsStatus();
                    break;
                }

                case MSG_REFRESH_LIST : {
                    Bundle data = msg.getData();
                    @SuppressWarnings("unchecked")
                    ArrayList<VirtualSmartCard> list =
                            (ArrayList<VirtualSmartCard>) data.getSerializable(EXTRA_CARDS);
                    // Clearing and refilling the list, rather than replacing it, keeps the
                    // adapter's reference valid.
                    mCardList.clear();
                    mCardList.addAll(list);
                    mCardListAdapter.notifyDataSetChanged();
                    // The progress bar shown in onCreateView is hidden only once the first list
                    // arrives.
                    mProgressBar.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    updateEnableDerivedCredentialsStatus();
                    break;
                }
            }
        }
    };

    private void refresh() {
        // The activity is captured on the UI thread, before the worker thread starts.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Delete every card that contains an invalid certificate from the
                // smartcard list as well.
                List<VirtualSmartCard> mCardList = mSmartcardManager.listCards();
                for (int i = 0; i < mCardList.size(); ++i) {
                    final VirtualSmartCard card = mCardList.get(i);
                    for (KeySlot slot : card.getKeys()) {
                        final String alias = slot.getLabel();

                        try {
                            // KeyChain.getCertificateChain blocks, which is why this loop runs off
                            // the UI thread. A missing chain, a null result or an expired
                            // certificate falls into the generic catch.
                            X509Certificate[] cert = KeyChain.getCertificateChain(context, alias);
                            cert[0].checkValidity();
                            // A valid certificate moves on to the card's next key slot.
                            continue;
                        } catch (CertificateNotYetValidException e) {
                            // Cert is not valid yet. Keep it and add to list.
                            continue;
                        } catch (Exception e) {
                            Logger.warnWithThrowable(TAG, "Error when getting cert " + alias, e);
                            // The bad card is deleted from both the local list and the manager.
                            // Decrementing i cancels the loop's ++i, so the card that shifted into
                            // this index is still checked. For example, with cards [A, B, C] and B
                            // bad at i=1, the list becomes [A, C], i goes 1 -> 0 -> 1, and C is
                            // checked next.
                            mCardList.remove(card);
                            mSmartcardManager.removeCard(card);
                            --i;
                        }
                        // The card is removed, so its other keys need no check.
                        break;
                    }
                }
                Message msg = new Message();
                msg.what = MSG_REFRESH_LIST;
                Bundle data = new Bundle();
                // A copy is sent so the handler never shares a list with this thread.
                data.putSerializable(EXTRA_CARDS, new ArrayList<VirtualSmartCard>(mCardList));
                msg.setData(data);

                // With exactly one card and the manager's logging flag set, derived credentials
                // are switched on if the device is secure, and the flag is then cleared, so this
                // happens at most once per time the flag is set.
                if (mCardList.size() == 1 && mSmartcardManager.getLoggingEnabled()) {
                    if (Utility.isDeviceSecure(getActivity())) {
                        SharedPreferencesUtil.setDerivedCredentialsEnabled(true);
                    }
                    mSmartcardManager.setLoggingEnabled(false);
                }
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * A card list that is not empty on an insecure device leaves the checkbox's enabled state
     * unchanged. setChecked then shows the stored flag. If the state changes, the flag is written
     * back through onCheckedChanged.
     */
    private void updateEnableDerivedCredentialsStatus() {
       // Allow toggling derived credentials only when a card exists
       // and the device is secured
       if (mCardList.isEmpty()) {
          SharedPreferencesUtil.setDerivedCredentialsEnabled(false);
          //disallow enabling when there's no card
          mEnabledCheckbox.setEnabled(false);
       }
       else {
          if (Utility.isDeviceSecure(getActivity())) {
              mEnabledCheckbox.setEnabled(true);
          }
       }
       mEnabledCheckbox.setChecked(SharedPreferencesUtil.isDerivedCredentialsEnabled());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_DEVICE_CREDENTIAL) {
            if (resultCode == Activity.RESULT_OK) {
                Activity context = getActivity();
                // The limit is checked again, because the list may have filled up while the
                // credential screen was open.
                if (mCardList.size() >= MAX_CARD_COUNT) {
                    Toast.makeText(context, R.string.vsc_no_more_card, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(context, PinCodeInputPrompt.class);
                intent.putExtra("com.vmware.view.client.android.SetParentActivity", false);
                startActivity(intent);
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                //hide keypad.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
                    }
                }, 200L);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox is the only writer of the flag from the UI. Both a direct tap and the label
        // toggle below end up here.
        SharedPreferencesUtil.setDerivedCredentialsEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        Activity context = getActivity();
        switch (v.getId()) {
            case R.id.text_derived_credentials: {
                // Tapping the label toggles the checkbox only while the checkbox is enabled, so a
                // disabled box cannot be changed through its label.
                if (mEnabledCheckbox.isEnabled()) {
                    mEnabledCheckbox.setChecked(!mEnabledCheckbox.isChecked());
                }
                break;
            }
            case R.id.button_add_smartcard: {
                if (mCardList.size() >= MAX_CARD_COUNT) {
                    Toast.makeText(context, R.string.vsc_no_more_card, Toast.LENGTH_LONG).show();
                    return;
                }
                // Confirm the device credential first, except on Chrome OS.
                if (Utility.isDeviceSecure(context) && !Utility.isChromeOs()) {
                    Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
                    // A null intent, which the keyguard returns when no credential is set, leaves
                    // the tap without any effect.
                    if (intent != null) {
                        startActivityForResult(intent, REQ_DEVICE_CREDENTIAL);
                    }
                }
                else {
                    Intent intent = new Intent(context, PinCodeInputPrompt.class);
                    intent.putExtra("com.vmware.view.client.android.SetParentActivity", false);
                    startActivity(intent);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity context = getActivity();
        mSmartcardManager = SmartcardManager.getInstance(context);
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        View view = inflater.inflate(R.layout.smartcard_management, container, false);
        mEnabledCheckbox = (CheckBox) view.findViewById(R.id.checkbox_derived_credentials);
        mEnabledCheckbox.setOnCheckedChangeListener(this);
        mTextView = (TextView)view.findViewById(R.id.text_derived_credentials);
        mTextView.setOnClickListener(this);

        Button addButton = (Button) view.findViewById(R.id.button_add_smartcard);
        addButton.setOnClickListener(this);

        mListView = (ListView) view.findViewById(R.id.list);
        mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);

        // The list stays hidden behind the progress bar until refresh() posts the first
        // MSG_REFRESH_LIST.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mCardListAdapter = new CardListAdapter(context, mCardList);
        mListView.setAdapter(mCardListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int pos, long arg3) {
               VirtualSmartCard card = mCardList.get(pos);
               Intent intent = new Intent(context, CardCertificatePrompt.class);
               intent.putExtra("EXTRA_VIRTUAL_SMARTCARD", card);
               intent.putExtra("com.vmware.view.client.android.SetParentActivity", false);
               startActivity(intent);
            }
        });

        // The card is deleted from the manager as soon as OK is pressed. The UI list is updated
        // afterwards through MSG_CARD_DELETED. The card is captured by reference when the dialog
        // opens, so a refresh in between does not change which card is removed.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long arg3) {
                final VirtualSmartCard card = mCardList.get(pos);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.vsc_warn_remove_smart_card)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSmartcardManager.removeCard(card);
                                Message msg = new Message();
                                msg.what = MSG_CARD_DELETED;
                                msg.obj = card;
                                mHandler.sendMessage(msg);
                            }
                        })
                        .show();
                // Returning true consumes the long click, so the item-click handler does not also
                // open the certificate screen.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up cards added or changed in the PIN and certificate
        // screens.
        refresh();
    }

    private static class CardListAdapter extends BaseAdapter {
        private Context context;
        private List<VirtualSmartCard> cards;

        public CardListAdapter(Context context, List<VirtualSmartCard> cardList) {
            this.context = context;
            this.cards = cardList;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int pos) {
            return cards.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the id, so ids are not stable when cards are removed.
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is offered. Recycled views just get
            // their text replaced.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.card_item, null);
            }
            TextView textview = (TextView) convertView.findViewById(R.id.textview_card_name);
            String cardName = cards.get(pos).getModel();
            textview.setText(context.getString(R.string.vsc_card_name_format, cardName));
            return convertView;
        }
    }
}
