/*
 * Unchecked exception for invalid input, with an optional cause.
 */
package com.zoho.dbanalyzer.exception;

/**
 * Invalid user input: options, params files or the input conf. Unchecked, so comparison threads
 * can rethrow it as it is.
 */
public class InputInvalidException extends RuntimeException {
    public InputInvalidException(String message) {
        super(message);
    }

    /**
     * Keeps as its cause the failure that made the input invalid.
     */
    public InputInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
