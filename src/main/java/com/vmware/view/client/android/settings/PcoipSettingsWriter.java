/*
 * Keeps PCoIP client settings as key-value properties in one text file in the app's private config
 * directory. Each public setter goes through writeProperty, which records the value in a static
 * properties object shared by all calls and then rewrites the whole file from that object.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.text.TextUtils;

import com.vmware.view.client.android.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Manages raw PCOIP related settings file.
 */
public class PcoipSettingsWriter {
    /**
     * Shared by every call, so values accumulate here and each write stores the whole set.
     */
    private static EscapingProperties properties = new EscapingProperties();

    private static void setEventFilterMode(Context context, int eventFilterMode) {
        writeProperty(context, "pcoip.event_filter_mode", String.valueOf(eventFilterMode));
    }

    /**
     * Failures while opening or storing are logged and swallowed, so callers get no signal; the
     * stream is closed in finally whether or not storing worked.
     */
    private static void writeProperty(Context context, String propertyName, String propertyValue) {
        properties.setProperty(propertyName, propertyValue);

        FileOutputStream outStream = null;
        try {
            // FileOutputStream truncates any existing file, which is why the full property set is
            // stored each time.
            outStream = new FileOutputStream(getConfigFilePath(context));
            OutputStreamWriter outWriter = new OutputStreamWriter(outStream, Charset.defaultCharset());
            properties.store(outWriter, null);
        } catch (Exception e) {
            Logger.errorWithThrowable("PcoipConfiguration", "Exception in changing the property:" + propertyName, e);
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("PcoipConfiguration", "Exception in changing the property:" + propertyName, e);
            }
        }
    }

    public static void setSslCipherList(Context context, String cipherList) {
        // TextUtils.isEmpty treats null and the empty string alike, so both store the literal text
        // NULL.
        if (TextUtils.isEmpty(cipherList)) {
            writeProperty(context, "pcoip.ssl_cipher_list", "NULL");
        } else {
            writeProperty(context, "pcoip.ssl_cipher_list", cipherList);
        }
    }

    public static void setSslCiphersuites(Context context, String cipherSuites) {
        if (TextUtils.isEmpty(cipherSuites)) {
            writeProperty(context, "pcoip.ssl_ciphersuites", "NULL");
        } else {
            writeProperty(context, "pcoip.ssl_ciphersuites", cipherSuites);
        }
    }

    /**
     * Same empty-to-NULL rule as the cipher setters.
     */
    public static void setSslProtocol(Context context, String protocol) {
        if (TextUtils.isEmpty(protocol)) {
            writeProperty(context, "pcoip.ssl_protocol", "NULL");
        } else {
            writeProperty(context, "pcoip.ssl_protocol", protocol);
        }
    }

    /**
     * Only modes 2 and 3 can be written, because setEventFilterMode is private.
     */
    public static void setEventFilterModeTwo(Context context) {
        setEventFilterMode(context, 2);
    }

    public static void setEventFilterModeThree(Context context) {
       setEventFilterMode(context, 3);
    }
    
    public static String getConfigFilePath(Context context) {
        // Mode 0 is MODE_PRIVATE; getDir creates the directory if it is missing.
        File dir = context.getDir("config", 0);
        File file = new File(dir, "pcoip_client_settings.txt");
        return file.getAbsolutePath();
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
