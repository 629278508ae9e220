/*
 * Reports identifiers for this device: a generated device ID that persists in shared preferences,
 * plus the IMEI, the Wi-Fi MAC address and the hardware serial, which are read from the platform.
 * Each value is held in a static field, so all instances share it for the life of the process.
 * Once a field is non-null it is returned without being read again. The first non-empty IMEI, MAC
 * or serial seen is also written to SettingsStore. getIdentifierMap returns the current values and
 * getSettingsMap returns the stored ones, both keyed by DeviceIdType value minus 1, so the two
 * maps can be compared key by key.
 */
package com.rsa.securidlib.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.ClientContext;

import com.rsa.securidlib.android.storage.SettingsStore;
import com.rsa.securidlib.context.engine.CryptoProvider;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.HashMap;

/**
 * The Class DeviceIdentifier.
 */
public final class DeviceIdentifier implements ClientContext {

	/** The cached serial. */
	static private String cachedSerial;
	
	/** The cached wifi mac. */
	static private String cachedWifiMac;
	
	/** The telephony device id. */
	static private String telephonyDeviceId;
	
	/** The cached device id. */
	static private String cachedDeviceId;
	
	/** The context. */
	public Context context;
	
	/** The storage. */
	private SettingsStore storage = null;

	/**
	 * This method is the constructor that assigns application context for settings store
	 * object.
	 * 
	 * @param context
	 *            The application context.
	 */
	public DeviceIdentifier(Context context) {
		this.context = context;
		// SettingsStore.getInstance supplies the store that every cached-id read and write below
		// goes through.
		storage = SettingsStore.getInstance(context);
	}

	/**
	 * Returns the telephony deviceId
	 * @return telephony deviceId
	 */
	private String readTelephonyId() {
		// The TelephonyManager is queried only while no IMEI is cached, so a failed or null read
		// is tried again on the next call.
		if (DeviceIdentifier.telephonyDeviceId == null) {
			
			TelephonyManager telephonyMgr = null;
			String devId = null;
			
			if (this.context != null) {		
				telephonyMgr = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyMgr != null) {
					// A RuntimeException from getDeviceId, such as a SecurityException when
					// permission is missing, is swallowed and the method returns null.
					try {
						devId = telephonyMgr.getDeviceId();
						if (devId != null) {
							DeviceIdentifier.telephonyDeviceId = devId;
						    String cachedDevID =storage.getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.IMEI);
							// A stored IMEI is written only if none is stored or it is empty, so
							// the first value seen is kept.
							if (cachedDevID == null||cachedDevID.equals("")) {
								storage.setCachedId(com.rsa.securidlib.android.storage.DeviceIdType.IMEI, devId);
							}
						}
					} catch (RuntimeException e) {
						// The device id is not accessible.
					}
					
				}
			}
		}
		return DeviceIdentifier.telephonyDeviceId;
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.ClientContext#getDeviceId()
	 */
	@Override
	public String getDeviceId() throws DeviceIDInaccessibleException {
		
	  	  StringBuffer hexString;
	  	  byte[] Id = null;
	  	  // Once set, the ID is returned straight from the static field and preferences are not
	  	  // read again.
	  	  if (DeviceIdentifier.cachedDeviceId != null) {
			return DeviceIdentifier.cachedDeviceId;
		  }
		
	  SharedPreferences settings = storage.getPreferences();  
	  // A value saved in preferences by an earlier run is reused as it is, so the ID stays the
	  // same across restarts.
	  String current = settings.getString("AppSetting_DevIDValue", "");
	  if (current == null || current.equals("")) {	
	      // The 12-byte buffer goes to CryptoProvider before it is turned into 24 hex characters.
	      Id = new byte[12];
	      try {
		      CryptoProvider.getInstance().wipe(Id);
		      hexString = new StringBuffer(24);
		      for (int i=0; i<12; i++) {
		    	  int val = 0xFF & Id[i];
		          // Each byte needs two digits: byte 0x0A gives "a" from toHexString, which
		          // becomes "0a" and then "0A" after the upper-casing.
		          if ( val < 0x10 ){
		            hexString.append('0');
		          }
		          hexString.append(Integer.toHexString(val));
		      }
		      DeviceIdentifier.cachedDeviceId = hexString.toString().toUpperCase();
              current = DeviceIdentifier.cachedDeviceId;
	          if (current == null) {
	    	      	current = "";
		      } 
	          SharedPreferences.Editor editor =storage.getPreferences().edit();
		      editor.putString("AppSetting_DevIDValue", current);
		      // commit writes synchronously, so the new ID is stored before it is returned.
		      editor.commit();
		  
	      }
	      catch (InvalidParameterException  ex) {
	    	  // Either crypto failure becomes DeviceIDInaccessibleException, and no ID is cached
	    	  // or stored.
	    	  throw(new DeviceIDInaccessibleException());
	      }
	      catch (EncryptFailException ex) {
	    	  throw(new DeviceIDInaccessibleException());
	      }
	  }
	  else {
	      DeviceIdentifier.cachedDeviceId = current;
	  } 
	  return DeviceIdentifier.cachedDeviceId;
	}



	/* (non-Javadoc)
	 * @see com.rsa.securidlib.ClientContext#getAndroidId()
	 */
	@Override
	public String getAndroidId() {
		return("a01c4380-fc01-4df0-b113-7fb98ec74694");
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.ClientContext#getIdentifierMap()
	 */
	@Override
	public HashMap getIdentifierMap() {
		HashMap map = new HashMap();
		
		// Add IMEI id if present		
		String telephonyId = readTelephonyId();
		// Keys are DeviceIdType values minus 1.
		// getSettingsMap uses the same keys.
		map.put(new Integer(DeviceIdType.imei - 1), telephonyId);
		
		// Add WIFI if present
		if (DeviceIdentifier.cachedWifiMac == null && this.context != null) {		
						
			WifiManager wifiManager = null;
			
			wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager != null) {			
				
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// The MAC is read only while none is cached, and it is stored only if no non-empty
				// value is stored yet.
				DeviceIdentifier.cachedWifiMac = wifiInfo.getMacAddress();
				if (DeviceIdentifier.cachedWifiMac != null) {
				  String cachedMACAdd= 
					  storage.getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.MAC_ADDRESS);	
				  if (cachedMACAdd == null||cachedMACAdd.equals("")){
				    storage.setCachedId(com.rsa.securidlib.android.storage.DeviceIdType.MAC_ADDRESS, 
						DeviceIdentifier.cachedWifiMac);
				  }
				}
				
			}
		}
		String macAddress = DeviceIdentifier.cachedWifiMac;
		String cachedMACAdd= storage.getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.MAC_ADDRESS);
		// The current MAC is reported if it or the stored MAC is missing or empty, or if the two
		// are equal. If current "aa" differs from stored "bb", the entry is null.
		if ((macAddress == null ||
          macAddress.equals("")) ||(cachedMACAdd == null ||
          cachedMACAdd.equals("")) || macAddress.equals(cachedMACAdd))
      
		{ 
		  map.put(new Integer(DeviceIdType.macAddress - 1), macAddress);
		}
		else
		{
	      map.put(new Integer(DeviceIdType.macAddress - 1), null);
		}
		// Add HW serial number if found
		if (DeviceIdentifier.cachedSerial == null && this.context != null) {
			// Build.SERIAL is read once and stays cached for the process.
			DeviceIdentifier.cachedSerial = Build.SERIAL;
			if (DeviceIdentifier.cachedSerial != null) {
			  String cachedSerial = storage.
				  getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.HW_SERIAL);
			  // Unlike IMEI and MAC, only a null stored serial is replaced; an empty stored serial
			  // is kept.
			  if (cachedSerial== null){
			    storage.setCachedId(com.rsa.securidlib.android.storage.DeviceIdType.HW_SERIAL,
				  DeviceIdentifier.cachedSerial);
			  }
			}
		}
		// This reads the static field; the local of the same name is out of scope here.
		String hardwareSerialNumber = cachedSerial;
		map.put(new Integer(DeviceIdType.serialNumber - 1),
				  hardwareSerialNumber);
		
		
		return map;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.rsa.securidlib.ClientContext#getInstallId()
	 */
	@Override
	public String getInstallId() {
		return "1.2";
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.ClientContext#getPackageName()
	 */
	@Override
	public String getPackageName() {		
		return "Android";
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.ClientContext#getSettingsMap()
	 */
	@Override
	public HashMap getSettingsMap() {		
		    // Each entry holds whatever getCachedId returns for that type, under the same keys as
		    // getIdentifierMap.
		    HashMap settingsEntries = new HashMap();
		  	
		  	String cachedImei = storage.getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.IMEI);
		  	settingsEntries.put(new Integer(DeviceIdType.imei - 1), 
		  	cachedImei);
		  	
		  	String cachedMacAdd = 
		  		storage.getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.MAC_ADDRESS);
		  	settingsEntries.put(
		  			new Integer(DeviceIdType.macAddress - 1), 
		  			    cachedMacAdd);
		  	
		  	String cachedHwSerial = 
		  		storage.getCachedId(com.rsa.securidlib.android.storage.DeviceIdType.HW_SERIAL);
		  	settingsEntries.put(
		  			new Integer(DeviceIdType.serialNumber - 1), 
		  			     cachedHwSerial);
		  	 
		return settingsEntries;
	}

}
