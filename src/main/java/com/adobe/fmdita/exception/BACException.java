/*
 * Unchecked exception, so callers choose where to catch it and then read getResponseCode to decide
 * their answer.
 */
package com.adobe.fmdita.exception;

/**
 * Failure of a bulk activation collection operation, with the response code for its caller.
 */
public class BACException extends RuntimeException {

    /**
     * The tests expect NotFound for unknown or bare collection paths and InvalidData for a blank
     * title.
     */
    public enum ResponseCode {
        NotFound, SaveError, InvalidData
    }

    private final ResponseCode responseCode;

    public BACException(final ResponseCode responseCode, final String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public BACException(final ResponseCode responseCode, final Throwable cause) {
        super(cause);
        this.responseCode = responseCode;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
