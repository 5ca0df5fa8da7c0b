package com.vmops.service.exceptions;

/**
 * A user with the username, in any case, exists already.
 */
public class UserAlreadyExistsException extends Exception {

    /**
     * Only the default constructor exists, so it carries no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
