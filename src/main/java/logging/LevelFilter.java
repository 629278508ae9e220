package logging;

/**
 * Lets through the records at or above a level (android.util.Log's numbers).
 */
public class LevelFilter implements LogFilter {

    private volatile int level;

    public LevelFilter(int level) {
        this.level = level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean shouldLog(int level, String tag, String message, Throwable throwable) {
        return level >= this.level;
    }
}
