package logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log line: time, level letter, tag and message, then the throwable's stack trace if any.
 */
public class DefaultFormatter extends LevelFormatter {

    @Override
    public String format(int level, String tag, String message, Throwable throwable) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + levelName(level) + "/" + tag + ": " + message;
        String trace = throwableText(throwable);
        return trace.isEmpty() ? line : line + "\n" + trace;
    }
}
