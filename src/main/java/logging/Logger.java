package logging;

/**
 * isLoggable takes no level or tag, so its answer covers every record.
 */
public interface Logger {

    void log(int level, String tag, String message, Throwable throwable);

    boolean isLoggable();

}
