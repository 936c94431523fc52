package com.amazon.support;

/**
 * Log levels, least detailed first: a logger at one level lets through messages at it and at the
 * levels before it.
 */
public enum LogLevel {
    ERROR,
    DEBUG,
    TRACE
}
