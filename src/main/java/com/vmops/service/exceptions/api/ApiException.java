package com.vmops.service.exceptions.api;

/**
 * A failure while answering an API request.
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The message and the underlying failure are always given together.
     */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
