package logging;

/**
 * isLoggable takes no level or tag, so its answer covers every record. A record that is loggable
 * and that the filter lets through is formatted with the template and stored in the repository.
 */
public abstract class Logger<T, X> {

    private volatile LogFilter filter;
    private final Formatter<T> template;
    private final Repository<T, X> repository;

    protected Logger(LogFilter filter, Formatter<T> template, Repository<T, X> repository) {
        this.filter = filter;
        this.template = template;
        this.repository = repository;
    }

    public void log(int level, String tag, String message, Throwable throwable) {
        if (isLoggable() && repository != null && filter.shouldLog(level, tag, message, throwable)) {
            repository.addEntry(template.format(level, tag, message, throwable));
        }
    }

    public void setFilter(LogFilter filter) {
        this.filter = filter;
    }

    public boolean isLoggable() {
        return repository != null && repository.initialized();
    }

    protected Repository<T, X> getRepository() {
        return repository;
    }

}
