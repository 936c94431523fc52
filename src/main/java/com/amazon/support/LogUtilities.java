package com.amazon.support;

import com.amazon.redshift.core.IPGLogger;
import com.amazon.support.exceptions.ErrorException;

/**
 * Writes messages through the caller's logger when it is enabled and its level lets them through.
 */
public class LogUtilities {

    private LogUtilities() {
    }

    /**
     * Logs, at TRACE, the class and method that called this.
     */
    public static void logFunctionEntrance(IPGLogger log) {
        if (isLogged(LogLevel.TRACE, log)) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            log.log(LogLevel.TRACE, caller.getClassName() + "." + caller.getMethodName());
        }
    }

    public static void logDebug(String message, IPGLogger log) {
        if (isLogged(LogLevel.DEBUG, log)) {
            log.log(LogLevel.DEBUG, message);
        }
    }

    public static void logError(String message, IPGLogger log) {
        if (isLogged(LogLevel.ERROR, log)) {
            log.log(LogLevel.ERROR, message);
        }
    }

    public static void logError(ErrorException e, IPGLogger log) {
        logError(null == e.getCause() ? e.getMessage() : e.getMessage() + " Cause: " + e.getCause(), log);
    }

    private static boolean isLogged(LogLevel level, IPGLogger log) {
        return log.isEnabled() && level.compareTo(log.getLogLevel()) <= 0;
    }
}
