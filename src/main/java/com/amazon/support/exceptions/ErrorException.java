package com.amazon.support.exceptions;

/**
 * A failure reported with the driver's message text, and its cause when there is one.
 */
public class ErrorException extends Exception {

    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
