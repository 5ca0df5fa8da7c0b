package com.vmops.service.exceptions;

/**
 * An authorization token (of a verification or reset link) is not the user's or has expired.
 */
public class UserAuthorizationInvalidException extends Exception {

    /**
     * The exception is checked and has no message, so callers must handle it explicitly.
     */
    private static final long serialVersionUID = 1L;
}
