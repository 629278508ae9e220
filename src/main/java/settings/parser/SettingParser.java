/*
 * Reads a JSON configuration whose root holds a "settings" object and turns it into a server list
 * and stored app preferences. parseBrokerList reads "settings.server-list" into broker entries and
 * may set the global override URL. applySettings reads "settings.setting-list" and writes each
 * recognised key into the app's shared preferences. For the two certificate-checking modes it also
 * pushes the value into the live Ssl settings. Both methods parse the stored string again on each
 * call and catch and log every exception, so a bad value stops processing at that point without
 * undoing what was already written.
 */
package settings.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vmware.view.client.android.BrokerInfo;
import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.cdk.Ssl;
import com.vmware.view.client.android.cdk.UrlLabel;
import com.vmware.view.client.android.settings.SettingsActivity;
import com.vmware.view.client.android.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingParser {

    /**
     * Raw JSON given to the constructor; it is not validated until one of the parse methods runs.
     */
    private String settingsJson = null;
    /**
     * Set by applySettings and read back within it, so later steps see the values that earlier
     * steps wrote.
     */
    private SharedPreferences prefs = null;

    /**
     * The index in this array is what gets stored as the favourite resolution. For example "3/4"
     * is stored as 6, and any value not listed falls back to 0, the first entry.
     */
    private static final String[] resolutionOptions = {
            "auto-fit",
            "1024*768",
            "1280*1024",
            "1600*1200",
            "1/2",
            "2/3",
            "3/4",
            "no scaling"
    };
    /**
     * Accepted camera values; "rear" is stored under a different word, see the camera step.
     */
    private static final String[] cameraOptions = {
            "front",
            "rear"

    };

    public SettingParser(String settingJson) {
        this.settingsJson = settingJson;
    }

    /**
     * Parses the server-list into BrokerInfo list.
     */
    public List<BrokerInfo> parseBrokerList() {
        // Entries are appended in array order. An exception partway through returns the entries
        // collected so far, including the one being read if it was already added.
        List<BrokerInfo> brokerList = new ArrayList<BrokerInfo>();
        try {
            JSONObject obj = new JSONObject(settingsJson);
            JSONArray serverListArray = obj.getJSONObject("settings").getJSONArray("server-list");
            for (int i = 0; i < serverListArray.length(); i++) {
                JSONObject serverEntry = serverListArray.getJSONObject(i);
                // Entries with no "server" key or an empty value are skipped silently.
                // Description, username and domain are optional and stay unset when absent.
                if (serverEntry.has("server") && !TextUtils.isEmpty(serverEntry.getString("server"))) {
                    BrokerInfo brokerInfo = new BrokerInfo();
                    brokerInfo.serverUrl = serverEntry.getString("server");
                    if (serverEntry.has("description")) {
                        brokerInfo.nickname = serverEntry.getString("description");
                    }
                    if (serverEntry.has("username")) {
                        brokerInfo.windowsUsername = serverEntry.getString("username");
                    }
                    if (serverEntry.has("domain")) {
                        brokerInfo.domain = serverEntry.getString("domain");
                    }
                    brokerList.add(brokerInfo);
                    // Only the first entry marked as default counts, and only when no override URL
                    // was already set; the URL is normalised through UrlLabel before it is stored.
                    // A "default" value that is not a boolean throws here, after the entry was
                    // already added.
                    if (Utility.getOverrideUrl() == null &&
                        serverEntry.has("default") &&
                        serverEntry.getBoolean("default")) {
                        Utility.setOverrideUrl(new UrlLabel(brokerInfo.serverUrl).getBrokerUrl());
                    }
                }
            }
        } catch (Exception e) {
            Logger.errorWithThrowable("SettingParser", "Exception in parsing broker list", e);
        }

        return brokerList;
    }

    /**
     * Parses and applies all other settings.
     */
    public void applySettings(Context context) {
        // Each step applies its own edits at once, so after an exception the keys handled earlier
        // stay written.
        prefs = Utility.getAppSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        try {
            JSONObject obj = new JSONObject(settingsJson);
            JSONObject settingsObj = obj.getJSONObject("settings");
            // With no setting-list nothing is changed; a missing "settings" object throws and is
            // only logged.
            if (!settingsObj.has("setting-list")) {
                return;
            }
            JSONObject settingListObj = settingsObj.getJSONObject("setting-list");

            String screenScaling = null;
            // Order of sources: when Utility.isChromeOs() is true, screen_scaling is used if
            // present; otherwise screen_resolution wins over screen_scaling. The value is
            // lowercased and trimmed, so " 1/2 " matches.
            if(Utility.isChromeOs() && settingListObj.has("screen_scaling")) {
                screenScaling = settingListObj.getString("screen_scaling").toLowerCase().trim();
            } else if (settingListObj.has("screen_resolution")) {
                screenScaling = settingListObj.getString("screen_resolution").toLowerCase().trim();
            } else if (settingListObj.has("screen_scaling")) {
                screenScaling = settingListObj.getString("screen_scaling").toLowerCase().trim();
            }

            if (screenScaling != null) {
                // Writes 0 first so that an unrecognised value resets to the first option; a match
                // then overwrites it, so "1600*1200" stores 3.
                prefsEditor.putInt("com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", 0).apply();
                for (int i = 0; i < resolutionOptions.length; i++) {
                    if (screenScaling.equals(resolutionOptions[i])) {
                        prefsEditor.putInt("com.vmware.view.client.android.settings.PREF_KEY_FAVORITE_RESOLUTION", i).apply();
                        break;
                    }
                }
            }

            if (settingListObj.has("default_startscreen")) {
                String s = settingListObj.getString("default_startscreen").trim().toLowerCase();
                // Only values equal to one of the first two SettingsActivity.launchViewValues are
                // stored; anything else leaves the current launch view.
                if (s.equals(SettingsActivity.launchViewValues[0]) ||
                        s.equals(SettingsActivity.launchViewValues[1])) {
                    prefsEditor.putString(
                            "option_default_launch_view",
                            s).apply();
                }
            }

            if (settingListObj.has("enable_h264")) {
                boolean enableH264 = settingListObj.getBoolean("enable_h264");
                prefsEditor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_H264", enableH264).apply();
            }

            if (settingListObj.has("security_mode")) {
                // Each recognised mode is both saved and applied to Ssl at once; an unrecognised
                // string changes neither.
                String mode = settingListObj.getString("security_mode").trim().toLowerCase();
                if (mode.equals("verify")) {
                    prefsEditor.putInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_FULL).apply();
                    Ssl.setVerificationMode(Ssl.VERIFICATION_MODE_FULL);
                }
                if (mode.equals("warn")) {
                    prefsEditor.putInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION).apply();
                    Ssl.setVerificationMode(Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
                }
                if (mode.equals("don't verify")) {
                    prefsEditor.putInt("Ssl.SecurityMode", Ssl.VERIFICATION_MODE_INSECURITY).apply();
                    Ssl.setVerificationMode(Ssl.VERIFICATION_MODE_INSECURITY);
                }
            }

            if (settingListObj.has("protocol_certificate_checking_mode")) {
                // Same pattern as the security mode: four exact phrases, each stored and applied
                // to the tunnel certificate mode. "pki or thumbprint", in the other order, matches
                // nothing.
                String mode = settingListObj.getString("protocol_certificate_checking_mode").trim().toLowerCase();
                if (mode.equals("thumbprint")) {
                    prefsEditor.putInt("Ssl.ProtocolCertCheckingMode", Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT).apply();
                    Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT);
                }
                if (mode.equals("thumbprint or pki")) {
                    prefsEditor.putInt("Ssl.ProtocolCertCheckingMode", Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI).apply();
                    Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_THUMBPRINT_OR_PKI);
                }
                if (mode.equals("pki and thumbprint")) {
                    prefsEditor.putInt("Ssl.ProtocolCertCheckingMode", Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT).apply();
                    Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI_AND_THUMBPRINT);
                }
                if (mode.equals("pki")) {
                    prefsEditor.putInt("Ssl.ProtocolCertCheckingMode", Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI).apply();
                    Ssl.setTunnelCertificateCheckingMode(Ssl.PROTOCOL_CERTIFICATE_CHECKING_MODE_PKI);
                }
            }

            if (settingListObj.has("enable_dpi_sync")) {
                boolean enableDpi = settingListObj.getBoolean("enable_dpi_sync");
                prefsEditor.putBoolean("option_high_quality_mode", enableDpi).apply();
            }

            if (settingListObj.has("enable_log")) {
                boolean enableLog = settingListObj.getBoolean("enable_log");
                prefsEditor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_LOG", enableLog).apply();
            }

            if (settingListObj.has("send_log_email")) {
                // Only trimmed, not lowercased or checked for form.
                String logEmail = settingListObj.getString("send_log_email").trim();
                prefsEditor.putString("send_log_email", logEmail).apply();
            }

            if (settingListObj.has("all_monitor")) {
                prefsEditor.putBoolean("ENABLE_SECONDARY_DISPLAY", settingListObj.getBoolean("all_monitor"));
                prefsEditor.apply();
            }

            if (settingListObj.has("camera")) {
                // Lowercased and trimmed before matching; "rear" is written as "back", and other
                // values are ignored.
                String s = settingListObj.getString("camera").toLowerCase().trim();
                if (s.equals(cameraOptions[0])) {
                    prefsEditor.putString("camera_facing", "front").apply();
                } else if (s.equals(cameraOptions[1])) {
                    prefsEditor.putString("camera_facing", "back").apply();
                }
            }

            if (settingListObj.has("enable_unauthenticated_access")) {
                boolean enableUnauthenticatedAccess = settingListObj.getBoolean("enable_unauthenticated_access");
                prefsEditor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ANONYMOUS_LOGIN", enableUnauthenticatedAccess).apply();
            }

            if (settingListObj.has("check_signature")) {
                // Not written to preferences here; the value goes only to Utility.setEnabledFlag.
                Utility.setEnabledFlag(settingListObj.getBoolean("check_signature"));
            }

            if (settingListObj.has("signatures")) {
                // An entry is kept only if it has non-empty algorithm and digest strings;
                // incomplete entries are dropped. The collected pairs, possibly none, go to
                // Utility.setTrustedIssuers.
                JSONArray array = settingListObj.getJSONArray("signatures");
                ArrayList<String[]> trusted = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject signature = array.getJSONObject(i);
                    if (signature.has("algorithm") && !TextUtils.isEmpty(signature.getString("algorithm")) &&
                            signature.has("digest") && !TextUtils.isEmpty(signature.getString("digest"))) {
                        String[] temp = {signature.getString("algorithm"), signature.getString("digest")};
                        Logger.debug("SettingParser", "Get signature's algorithm and digest from app config.");
                        trusted.add(temp);
                    }
                }
                Utility.setTrustedIssuers(trusted);
            }

            // Turned on by any of the cipher, group, signature-algorithm, common-criteria or TLS
            // keys; at the end it forces the default cipher option off.
            boolean needToDisableCipherSuites = false;
            if (settingListObj.has("ssl_cipher_string")) {
                String cipherString = settingListObj.getString("ssl_cipher_string");
                needToDisableCipherSuites = true;
                prefsEditor.putBoolean("Ssl.UseDefaultCipherOption", false)
                        .putString("Ssl.CipherOption", cipherString).apply();
            }

            if (settingListObj.has("ssl_cipher_suites")) {
                String cipherSuites = settingListObj.getString("ssl_cipher_suites");
                needToDisableCipherSuites = true;
                prefsEditor.putBoolean("Ssl.UseDefaultCipherSuitesOption", false)
                        .putString("Ssl.CipherSuitesOption", cipherSuites).apply();
            }

            if (settingListObj.has("certificate_revocation_check")) {
                // strict, normal and ignore map to 2, 1 and 0; other values leave the stored level
                // unchanged.
                String revocation = settingListObj.getString("certificate_revocation_check").trim().toLowerCase();
                if (revocation.equals("strict")) {
                    prefsEditor.putInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", 2).apply();
                } else if (revocation.equals("normal")) {
                    prefsEditor.putInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", 1).apply();
                } else if (revocation.equals("ignore")) {
                    prefsEditor.putInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", 0).apply();
                }
            }

            if (settingListObj.has("ssl_signature_algorithms")) {
                String signatureAlgorithms = settingListObj.getString("ssl_signature_algorithms");
                // Stored uppercased and trimmed, while the supported groups below are only
                // trimmed.
                prefsEditor.putString("com.vmware.view.client.android.settings.PREF_KEY_SIGNATURE_ALGORITHMS", signatureAlgorithms.toUpperCase().trim()).apply();
                needToDisableCipherSuites = true;
            }

            if (settingListObj.has("ssl_supported_groups")) {
                String supportedGroups = settingListObj.getString("ssl_supported_groups");
                prefsEditor.putString("com.vmware.view.client.android.settings.PREF_KEY_SUPPORTED_GROUPS", supportedGroups.trim()).apply();
                needToDisableCipherSuites = true;
            }

            boolean enableFIPSMode = false;
            // The FIPS flag is read here because the TLS step below depends on it. Whenever this
            // key is present, a stored revocation level of 0, or none, is raised to 1. This runs
            // after the revocation step, so "ignore" in the same config ends up as 1.
            if (settingListObj.has("enable_common_criteria_mode")) {
                enableFIPSMode = settingListObj.getBoolean("enable_common_criteria_mode");
                prefsEditor.putBoolean("com.vmware.view.client.android.settings.PREF_KEY_ENABLE_FIPS_MODE", enableFIPSMode).apply();
                if (prefs.getInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", 0) == 0) {
                    prefsEditor.putInt("com.vmware.view.client.android.settings.PREF_KEY_CERTIFICATE_REVOCATION_CHECK", 1).apply();
                }
                needToDisableCipherSuites = true;
            }

            if (settingListObj.has("ssl_tls")) {
                // Lowercased and split on commas without trimming, so "tlsv1.2,tlsv1.3" matches
                // both versions but "tlsv1.2, tlsv1.3" matches only tlsv1.2.
                List<String> tlsVersions = Arrays.asList(settingListObj.getString("ssl_tls").toLowerCase().split(","));
                needToDisableCipherSuites = true;
                // All three versions are cleared first so that only listed versions end up
                // enabled.
                prefsEditor.putBoolean("Ssl.UseDefaultCipherOption", false)
                        .putBoolean("Ssl.EnableTLSv11", false)
                        .putBoolean("Ssl.EnableTLSv12", false)
                        .putBoolean("Ssl.EnableTLSv13", false)
                        .apply();

                boolean disableAll = true;
                // TLS 1.1 is never enabled in FIPS mode, even if it is listed.
                if (!enableFIPSMode && tlsVersions.contains("tlsv1.1")) {
                    prefsEditor.putBoolean("Ssl.EnableTLSv11", true).apply();
                    disableAll = false;
                }

                if (tlsVersions.contains("tlsv1.2")) {
                    prefsEditor.putBoolean("Ssl.EnableTLSv12", true).apply();
                    disableAll = false;
                }

                if (tlsVersions.contains("tlsv1.3")) {
                    prefsEditor.putBoolean("Ssl.EnableTLSv13", true).apply();
                    disableAll = false;
                }

                // TLS v1.1 and v1.3 without v1.2 is not a continuous range, so v1.2 is added
                if (prefs.getBoolean("Ssl.EnableTLSv11", false) &&
                    prefs.getBoolean("Ssl.EnableTLSv13", true) &&
                    !prefs.getBoolean("Ssl.EnableTLSv12", true)) {
                    // For example "tlsv1.1,tlsv1.3" with FIPS off enables 1.1 and 1.3, reaches
                    // here, and gets 1.2 added. The reads see the edits above because apply
                    // updates the preferences in memory at once.
                    Logger.warn("SettingParser", "TLSv1.2 is enabled for non-continuous version selection.");
                    prefsEditor.putBoolean("Ssl.EnableTLSv12", true).apply();
                }

                // no usable version was given: fall back to the default versions
                if(disableAll){
                    // Reached when no listed entry matched, such as "tlsv1.0" alone, or only
                    // "tlsv1.1" in FIPS mode. TLS 1.2 is then enabled, and 1.3 too unless FIPS
                    // mode is on.
                    prefsEditor.putBoolean("Ssl.EnableTLSv11", false).apply();
                    prefsEditor.putBoolean("Ssl.EnableTLSv12", true).apply();
                    if (!enableFIPSMode) {
                        prefsEditor.putBoolean("Ssl.EnableTLSv13", true).apply();
                    } else {
                        prefsEditor.putBoolean("Ssl.EnableTLSv13", false).apply();
                    }
                }
            }

            if (needToDisableCipherSuites) {
                // Written again at the end so that every key that set the flag, not just the
                // cipher-string one, turns the default cipher option off.
                prefsEditor.putBoolean("Ssl.UseDefaultCipherOption", false).apply();
            }

        } catch (Exception e) {
            // Catching every exception here means a value of the wrong type, such as a non-boolean
            // where a boolean is expected, stops the remaining steps without any error reaching
            // the caller.
            Logger.errorWithThrowable("SettingParser", "Exception in parsing setting list", e);
        }
    }
}
