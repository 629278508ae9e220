/*
 * Formats a record as its throwable's text alone, ignoring level, tag and message; it also maps
 * numeric levels to short names.
 */
package logging;

public class LevelFormatter implements Formatter<String> {

    @Override
    public String format(int level, String tag, String message, Throwable throwable) {
        return throwableText(throwable);
    }

    public String levelName(int level) {
        // Levels 2 through 7 map to V, D, I, W, E and ASSERT; any other value, such as 1 or 8,
        // gives an empty string.
        switch (level) {
            case 2:
                return "V";
            case 3:
                return "D";
            case 4:
                return "I";
            case 5:
                return "W";
            case 6:
                return "E";
            case 7:
                return "ASSERT";
            default:
                return "";
        }
    }

    public String throwableText(Throwable throwable) {
        String throwableMessage;
        // Returns an empty string when throwable is null or when ThrowableMessages.describe
        // returns null.
        return (throwable == null || (throwableMessage = ThrowableMessages.describe(throwable)) == null) ? "" : throwableMessage;
    }

}
