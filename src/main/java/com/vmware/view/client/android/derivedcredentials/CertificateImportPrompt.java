/*
 * Collects certificates for a new virtual smart card during its creation, then creates the card
 * with the PIN passed in the intent. The user picks an authentication certificate, and optionally
 * signature and encryption ones, from the Android KeyChain. certificatesByType serves as both the
 * model and the list content: it starts with one empty authentication row and gains empty
 * signature and encryption rows once an authentication certificate is chosen. Choices arrive
 * through CertificateAliasCallback, which posts messages to the handler. The handler rejects
 * certificates whose SHA-1 hash matches a stored card or an earlier pick, fills the slot and
 * refreshes the list.
 */
package com.vmware.view.client.android.derivedcredentials;

import android.content.Context;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.view.client.android.CertDetailDialogFragment;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.R;
import com.vmware.view.client.android.ServerInfoActivity;
import com.vmware.view.client.android.util.Utility;

import smartcard2.KeyRole;
import smartcard2.KeySlot;
import smartcard2.VirtualSmartCard;

import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificate import step in the smartcard creation process.
 */
public class CertificateImportPrompt extends ServerInfoActivity {

	private static final String TAG = "CertificateImportPrompt";

	private CertificateListAdapter adapter;
	private ListView listView;
	protected TextView errorText;
	private ProgressBar progressBar;
	private String pinCode;
	/**
	 * Insertion order fixes row order: AUTHENTICATION is put first in onCreate, with SIGNATURE and
	 * ENCRYPTION after it. A null value marks a role that still needs a certificate.
	 */
	private Map<KeyRole, KeySlot> certificatesByType =
			new LinkedHashMap<KeyRole, KeySlot>();
	private SmartcardManager smartcardManager;
	/**
	 * Values from stored cards plus SHA-1 hex hashes of certificates imported on this screen; used
	 * only to refuse duplicates.
	 */
	private ArrayList<String> certificateHashes = new ArrayList<String>();
	private String authCommonName;

	/**
	 * Message codes: 1 carries the stored-card values and reveals the list, 2 carries a chosen
	 * certificate, 3 reports an expired certificate, and 4 reports that nothing was chosen. The
	 * handler is created during activity construction, so all handling runs on the main thread.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Add the existing hashes
					certificateHashes.addAll((ArrayList<String>) msg.obj);
					listView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					break;
				case 2:
					handleCertificateResult(msg);
					break;
				case 3:
					errorText.setText(R.string.vsc_cert_expired);
					break;
				case 4:
					errorText.setText(R.string.vsc_no_cert_imported);
					break;
			}
		}

		private void handleCertificateResult(Message msg) {
			Bundle data = msg.getData();
			String alias = data.getString("EXTRA_CERT_ALIAS");
			KeyRole type = (KeyRole) data.getSerializable("EXTRA_CERT_TYPE");
			Certificate cert =
					(Certificate) data.getSerializable("EXTRA_CERT_DATA");

			String hash;
			try {
				hash = Utility.sha1Hex(cert.getEncoded());
			} catch (Exception e) {
				Logger.warnWithThrowable(TAG, "Error when calculating hash of the certificate", e);
				errorText.setText(R.string.vsc_import_cert_error);
				return;
			}

			// A match blocks the import and shows a duplicate error; otherwise any earlier error
			// text is cleared.
			if (certificateHashes.contains(hash)) {
				errorText.setText(R.string.vsc_import_cert_duplicate);
				return;
			} else {
				errorText.setText("");
			}
			certificateHashes.add(hash);

			KeySlot keySlot = new KeySlot(alias, type, hash);
			keySlot.setCertificate(cert);
			// Putting a role that already has a slot replaces it, but the replaced certificate's
			// hash stays in certificateHashes.
			certificatesByType.put(type, keySlot);

			// Enable the authentication certificate type.
			if (type == KeyRole.AUTHENTICATION) {
				// The card is named after this common name, which onClick requires to be
				// non-empty.
				authCommonName = getCertificateName((X509Certificate) cert);
				// These rows appear only after an authentication certificate exists, growing the
				// list from one row to three. Choosing the authentication certificate again resets
				// any signature or encryption slot already chosen to null.
				certificatesByType.put(KeyRole.SIGNATURE, null);
				certificatesByType.put(KeyRole.ENCRYPTION, null);
			}

			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Loads all existing virtual smart card hashes so we avoid duplicates.
	 */
	private void loadExistingHashes() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Collects getSerial of every slot on every stored card; handleCertificateResult
				// compares its SHA-1 hex hashes against these values.
				ArrayList<String> cardHashes = new ArrayList<String>();
				List<VirtualSmartCard> smartCards = smartcardManager.listCards();
				for (int i = 0; i < smartCards.size(); i++) {
					VirtualSmartCard card = smartCards.get(i);
					Collection<KeySlot> keys = card.getKeys();
					for (KeySlot key : keys) {
						cardHashes.add(key.getSerial());
					}
				}
				Message msg = new Message();
				msg.what = 1;
				msg.obj = cardHashes;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Returns the common name from the subject DN. It falls back to SslCertificate's issued-to CN
	 * when no comma-separated part starts with "CN=". For subject "CN=user1,O=Example" the parts
	 * are "CN=user1" and "O=Example", giving "user1". A part with a space after the comma, such as
	 * " CN=user1", does not match the prefix.
	 */
	private static String getCertificateName(X509Certificate certificate) {
		if (certificate == null) {
			return null;
		}

		String commonName = null;
		SslCertificate sslCert = new SslCertificate(certificate);

		String names = certificate.getSubjectDN().getName();
		// SSL names are key value pairs separated by comma
		String[] namePairs = names.split(",");

		// Use the CN= entry as the name
		for (String namePair : namePairs) {
			if (namePair.startsWith("CN=")) {
				commonName = namePair.substring("CN=".length());
				break;
			}
		}

		if (commonName == null) {
			commonName = sslCert.getIssuedTo().getCName();
		}

		return commonName;
	}

	/**
	 * Initializes the UI.
	 */
	private void initViews6(){
		setContentView(R.layout.cert_import_prompt);
		this.getToolbar();

		((Button) findViewById(R.id.button_ok)).setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.error_text);

		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> item, View view, int position, long id) {
				Object obj = item.getItemAtPosition(position);
				if (obj != null) {
					KeySlot keySlot = (KeySlot) obj;
					CertDetailDialogFragment dialog =
							CertDetailDialogFragment.newInstance(null);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EXTRA_CERTIFICATE",
							keySlot.getCertificate());
					dialog.setArguments(bundle);
					dialog.show(CertificateImportPrompt.this.getSupportFragmentManager(), "TAG_DIALOG_SHOW_CERTIFICATE");
				} else {
					// A null item is an empty row, and its position picks the role from
					// KeyRole.values(), so rows must stay in the enum's declaration order. The
					// chooser offers only RSA keys.
					KeyRole type = KeyRole.values()[position];
					CertificateAliasCallback aliasCallback = new CertificateAliasCallback(type);
					String [] keyTypes = {"RSA"};
					KeyChain.choosePrivateKeyAlias(CertificateImportPrompt.this,
							aliasCallback, keyTypes, null, null, 0, null);
				}
			}
		});

		// Load the existing smart card hashes so we prevent duplicates from being added.
		loadExistingHashes();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.button_ok) {
			return;
		}

		// Make sure we have an authentication certificate
		KeySlot authCert = certificatesByType.get(KeyRole.AUTHENTICATION);
		// Both the authentication slot and its common name must be present before a card is
		// created.
		if (authCert == null || TextUtils.isEmpty(authCommonName)) {
			errorText.setText(R.string.vsc_import_cert_auth_missing);
			return;
		}

		long cardHandle =
				smartcardManager.addCard(authCommonName, pinCode, certificatesByType);
		// addCard returns -1 on failure, and the screen stays open so the user can retry. Any
		// other value counts as success: logging is enabled, RESULT_OK is returned and the screen
		// closes.
		if (cardHandle == -1) {
			Logger.error(TAG, "Failed to create virtual smartcard");
			Toast.makeText(this, R.string.vsc_card_create_failed, Toast.LENGTH_LONG).show();
		} else {
			smartcardManager.setLoggingEnabled(true);
			this.setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		pinCode = getIntent().getStringExtra("SMART_CARD_PIN_CODE_KEY");

		smartcardManager = SmartcardManager.getInstance(this);
		// Seeded before the adapter is built, so the list starts with one authentication row. The
		// adapter holds this same map, so later puts appear after notifyDataSetChanged.
		certificatesByType.put(KeyRole.AUTHENTICATION, null);
		adapter = new CertificateListAdapter(this, certificatesByType);
		// The adapter must already exist, because initViews6 attaches it to the list and then
		// starts loading hashes.
		initViews6();
	}

	/**
	 * Adapter for keychain certificates.
	 */
	private class CertificateListAdapter extends BaseAdapter {

		private Context context;
		private Map<KeyRole, KeySlot> certificatesByType;
		private Resources resources;

		public CertificateListAdapter(Context context, Map<KeyRole,
				KeySlot> certificatesByType) {
			this.context = context;
			this.certificatesByType = certificatesByType;
			this.resources = context.getResources();
		}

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

		/**
		 * This position-to-role mapping only holds while the map's rows follow KeyRole declaration
		 * order.
		 */
		private KeyRole getTypeAt(int position) {
			return KeyRole.values()[position];
		}

		@Override
		public int getCount() {
			// One row per map entry, including roles whose slot is still null.
			return certificatesByType.size();
		}

		@Override
		public Object getItem(int position) {
			return certificatesByType.get(getTypeAt(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.card_item, null);
			}

			Object obj = getItem(position);
			String nameString;
			// Empty rows show the role label. Filled rows show the certificate's common name and
			// issuer DN through the sc_prompt_issued_by string.
			if (obj == null) {
				KeyRole certType = getTypeAt(position);
				nameString = getTypeLabel(certType);
			} else {
				X509Certificate certificate = (X509Certificate) ((KeySlot) obj).getCertificate();
				String name = CertificateImportPrompt.getCertificateName(certificate);
				String issuer = certificate.getIssuerDN().getName();
				nameString = resources.getString(R.string.sc_prompt_issued_by, name, issuer);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textview_card_name);
			textView.setText(nameString);

			return convertView;
		}

	}

	/**
	 * Certificate callback for the KeyChain when selecting a certificate.
	 */
	private class CertificateAliasCallback implements KeyChainAliasCallback {
		private KeyRole certType;

		public CertificateAliasCallback(KeyRole certType) {
			this.certType = certType;
		}

		/**
		 * Only expiry counts here: a certificate that is not yet valid passes this check and can
		 * be imported.
		 */
		private boolean isExpired(X509Certificate cert) {
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				return true;
			} catch (CertificateNotYetValidException e) {
			}
			return false;
		}

		@Override
		public void alias(String alias) {
			// A null alias means nothing was picked in the chooser, and message 4 shows the
			// no-certificate text.
			if (alias == null) {
				handler.sendEmptyMessage(4);
				return;
			}

			try {
				java.security.cert.Certificate[] chain =
						KeyChain.getCertificateChain(CertificateImportPrompt.this, alias);
				// Only the leaf certificate is checked for expiry and sent to the handler. The
				// role comes from the row that opened the chooser.
				X509Certificate cert = (X509Certificate) chain[0];
				if (isExpired(cert)) {
					handler.sendEmptyMessage(3);
					return;
				}

				Message msg = new Message();
				msg.what = 2;
				Bundle bundle = new Bundle();
				bundle.putSerializable("EXTRA_CERT_TYPE", certType);
				bundle.putSerializable("EXTRA_CERT_DATA", cert);
				bundle.putString("EXTRA_CERT_ALIAS", alias);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} catch (Exception e) {
				Logger.debugWithThrowable(TAG, "Error getting certificate chain", e);
			}
		}
	}

}
