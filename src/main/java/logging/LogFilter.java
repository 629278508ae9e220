/*
 * Decides for each record, from the same four fields a Formatter receives, whether it should be
 * logged.
 */
package logging;

public interface LogFilter {

    boolean shouldLog(int level, String tag, String message, Throwable throwable);

}
