package opdata;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * When the app reports its launch to the management app: at most once a day, and only when the
 * app carries the client SDK alone (an app on the full framework reports through it).
 */
public final class OperationalReporter {

    public static final OperationalReporter INSTANCE = new OperationalReporter();

    private static final long REPORTING_INTERVAL = TimeUnit.DAYS.toMillis(1);
    private static final String CLIENT_SDK_VERSION = "1.0";

    private OperationalReporter() {
    }

    public boolean isFrameworkIntegrated() {
        return false;
    }

    public boolean isReportingDue(Context context) {
        long last = PreferenceManager.getDefaultSharedPreferences(context).getLong("opDataHubReportingTimeStamp", 0);
        return System.currentTimeMillis() - last >= REPORTING_INTERVAL;
    }

    public String getClientSdkVersion() {
        return CLIENT_SDK_VERSION;
    }
}
