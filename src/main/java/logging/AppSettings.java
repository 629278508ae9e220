package logging;

/**
 * The request made when no log request is pending: hand on the logs there are.
 */
public class AppSettings extends LogRequest {

    @Override
    public int getType() {
        return 1;
    }
}
