/*
 * Sends program messages to the java.util.logging logger named org.cymelix: plain text at INFO,
 * throwables at SEVERE with their stack trace.
 */
package org.cymelix.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Program log.
 */
public final class Log {
    private static final Logger LOGGER = Logger.getLogger("org.cymelix");

    private Log() {
    }

    public static void log(String message) {
        LOGGER.info(message);
    }

    public static void log(Throwable ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
    }

    public static void logErrorRB(Throwable ex, String key, Object... params) {
        // The message is the bundle text for key, filled in with params by MessageFormat.
        LOGGER.log(Level.SEVERE, StringUtil.format(OStrings.getString(key), params), ex);
    }
}
