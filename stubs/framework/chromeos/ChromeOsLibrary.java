package chromeos;

import android.content.Context;

/**
 * Stand-in for the Chrome OS shared library that only Chrome OS (ARC) devices hold. It is on the
 * main compile path only (see pom.xml) and in the test class path. The library counts as present
 * when the device declares the ARC system feature, as Chrome OS devices do.
 */
public final class ChromeOsLibrary {
    private static final String ARC_FEATURE = "org.chromium.arc";

    private ChromeOsLibrary() {
    }

    public static boolean isAvailable(Context context) {
        return isLibraryAvailable(context);
    }

    public static boolean isLibraryAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(ARC_FEATURE);
    }

    public static boolean isLibraryCompatible(Context context) {
        return isLibraryAvailable(context);
    }

    /** The version of the library; there is none to report off Chrome OS. */
    public static int getVersion() {
        throw new IllegalStateException("Chrome OS library not present");
    }
}
