/*
 * Sends plain messages, or the messages of exceptions, to the log4j logger "gov.va.ccrs" at the
 * level the caller gives.
 */
package gov.va.ccrs.helpers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LogHelper {
private static final Logger LOGGER = Logger.getLogger("gov.va.ccrs");

/** Logs the exception's message, which is how ccra carries some INFO lines. */
public static void Log(final Level level, final Exception ex) {
    // Only the message reaches the log, never the stack trace.
    LOGGER.log(level, ex.getMessage());
}

public static void Log(final Level level, final String message) {
    LOGGER.log(level, message);
}
}
