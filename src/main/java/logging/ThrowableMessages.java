/*
 * Turns a throwable into its full stack trace text through Android's log utility.
 */
package logging;

import android.util.Log;

final class ThrowableMessages {

    private ThrowableMessages() {
    }

    static String describe(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
