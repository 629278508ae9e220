package logapi;

import logging.LogRequest;

/**
 * Takes the log files of a request: accept returns true when a file was handed on (it may then be
 * removed); complete ends the request, onError ends it with a failure.
 */
public interface ProfileRequest {

    boolean accept(String path, LogRequest request);

    void complete();

    void onError(Throwable throwable);
}
