package logging;

/**
 * A request for the app's logs: type 1 hands on the logs there are, type 2 also captures for a
 * period and hands on each batch until it is closed.
 */
public abstract class LogRequest {

    public abstract int getType();
}
