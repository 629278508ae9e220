/*
 * Lists the key slots of a virtual smart card passed in the launching intent, showing each by its
 * role label, and opens a certificate detail dialog when a row is tapped. On creation the list is
 * hidden behind a progress view while a background thread fetches each slot's certificate from the
 * Android KeyChain by the slot's label. When that thread finishes, a message to the handler swaps
 * the progress view for the list. The button opens PinCodeInputPrompt for this card, and this
 * screen closes when that prompt returns one of two result codes.
 */
package com.vmware.view.client.android.derivedcredentials;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.view.client.android.CertDetailDialogFragment;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.ServerInfoActivity;

import smartcard2.KeyRole;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the certificate details of a given virtual smart card.
 */
public class CardCertificatePrompt extends ServerInfoActivity {

	private static final String TAG = "CardCertificatePrompt";

	private VirtualSmartCard virtualSmartcard;
	private ListView listView;
	private View progressView;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * safely change views after the loader thread posts to it. Any message, whatever its what
	 * value, reveals the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	};
	private CertificateAdapter adapter;

	/**
	 * Loads all associated certificates of the virtual card.
	 * @param card The virtual smart card
	 */
	private void loadCertificateChains(final VirtualSmartCard card) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each slot's label is used as the KeyChain alias, and the first chain element,
				// the leaf certificate, is stored on the slot. A failure for one alias is logged
				// and the loop moves on, leaving that slot's certificate as it was.
				for (KeySlot keySlot : card.getKeys()) {
					String alias = keySlot.getLabel();
					try {
						java.security.cert.Certificate[] chain =
								KeyChain.getCertificateChain(CardCertificatePrompt.this, alias);
						keySlot.setCertificate(chain[0]);
					} catch (Exception e) {
						Logger.warnWithThrowable(TAG, String.format("Error when getting certificate chain for alias [%s]", alias), e);
					}
				}
				// Sent after every slot has been tried, even when all lookups failed, so the
				// progress view is replaced once the loop ends.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the PIN prompt started in onClick. Only result codes 5000 and
		// 5001 close this screen; any other result leaves it open.
		if (requestCode == 1
				&& (resultCode == 5000
				|| resultCode == 5001)) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, PinCodeInputPrompt.class);
		intent.putExtra("EXTRA_VIRTUAL_SMARTCARD", virtualSmartcard);
		// Passes the card and action type 2 to the PIN prompt; its result returns through
		// onActivityResult with request code 1.
		intent.putExtra("EXTRA_ACTION_TYPE", 2);
		intent.putExtra("com.vmware.view.client.android.SetParentActivity", false);
		startActivityForResult(intent, 1);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.card_cert_prompt);
		this.getToolbar();
	    virtualSmartcard =
				(VirtualSmartCard) getIntent().getSerializableExtra("EXTRA_VIRTUAL_SMARTCARD");
		progressView = findViewById(R.id.progress);
		listView = (ListView) findViewById(android.R.id.list);
		progressView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		// The adapter gets its own list, filled from the card's keys in the order getKeys returns
		// them.
		List<KeySlot> keySlots = new ArrayList<KeySlot>();
		keySlots.addAll(virtualSmartcard.getKeys());

	    adapter = new CertificateAdapter(this, keySlots);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
				KeySlot keySlot = (KeySlot) adapterView.getItemAtPosition(position);
				// A null item is logged and the tap is ignored rather than opening a dialog.
				if (keySlot == null) {
					Logger.error(TAG, "item position " + position + " is invalid");
					return;
				}
				Certificate certificate = keySlot.getCertificate();
				// The slot's certificate can still be unset if the loader thread has not finished,
				// or if the lookup failed for that alias; whatever it holds is passed to the
				// dialog under EXTRA_CERTIFICATE.
				CertDetailDialogFragment dialog = CertDetailDialogFragment.newInstance(null);
				Bundle bundle = new Bundle();
				bundle.putSerializable("EXTRA_CERTIFICATE", certificate);
				dialog.setArguments(bundle);
				dialog.show(CardCertificatePrompt.this.getSupportFragmentManager(), "TAG_DIALOG_SHOW_CERTIFICATE");
			}
		});
		((Button) findViewById(android.R.id.button1)).setOnClickListener(this);

	    // Started last, after the views, adapter and listeners are assigned, so the handler always
	    // finds them when it reveals the list.
	    loadCertificateChains(virtualSmartcard);
    }

	/**
	 * Adapter class for keychain certificates.
	 */
	private static class CertificateAdapter extends BaseAdapter {

		private Context context;
		private List<KeySlot> certificates;
		private Resources resources;

		public CertificateAdapter(Context context, List<KeySlot> certificates) {
			this.context = context;
			this.certificates = certificates;
			this.resources = context.getResources();
		}

		/**
		 * Returns null for any role other than the three handled here, which leaves that row's
		 * text empty.
		 */
		private String getTypeLabel(KeyRole certType) {
			String typeName = null;
			if (certType == KeyRole.AUTHENTICATION) {
				typeName = resources.getString(R.string.cert_type_authentication);
			} else if (certType == KeyRole.SIGNATURE) {
				typeName = resources.getString(R.string.cert_type_signature);
			} else if (certType == KeyRole.ENCRYPTION) {
				typeName = resources.getString(R.string.cert_type_encryption);
			}
			return typeName;
		}

		@Override
		public int getCount() {
			return certificates.size();
		}

		@Override
		public Object getItem(int position) {
			return certificates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				// Rows are inflated once and then reused through convertView; only the label text
				// is rewritten for each position.
				convertView = inflater.inflate(R.layout.card_item, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textview_card_name);
			textView.setText(getTypeLabel(certificates.get(position).getRole()));

			return convertView;
		}
	}

}
