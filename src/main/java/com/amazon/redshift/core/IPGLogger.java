package com.amazon.redshift.core;

import com.amazon.support.LogLevel;

/**
 * The logger that the caller hands in. LogUtilities writes through log() only when the logger is
 * enabled and its level lets the message through.
 */
public interface IPGLogger {
    boolean isEnabled();

    LogLevel getLogLevel();

    void log(LogLevel level, String message);
}
