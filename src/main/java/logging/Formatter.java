/*
 * Turns one log record's level, tag, message and throwable into an output value of type T.
 */
package logging;

public interface Formatter<T> {

    T format(int level, String tag, String message, Throwable throwable);

}
