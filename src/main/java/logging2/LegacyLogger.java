/*
 * Forwards error messages and throwables to EventLogger.error, using a fixed class-level tag when
 * the caller gives none; every call returns 1.
 */
package logging2;

import eventlog.EventLogger;

@Deprecated
public class LegacyLogger
{
  private static String TAG = "Contoso";
  
  public static int logError(String tag, String message, Throwable throwable)
  {
    EventLogger.error(tag, message, throwable);
    return 1;
  }
  
  public static int logError(String message, Throwable throwable)
  {
    return logError(TAG, message, throwable);
  }
}
