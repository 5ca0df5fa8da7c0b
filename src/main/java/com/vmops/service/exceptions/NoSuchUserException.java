package com.vmops.service.exceptions;

/**
 * No user matches a look-up.
 */
public class NoSuchUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Every instance carries the same fixed message, with no detail of the look-up.
     */
    public NoSuchUserException() {
        super("No such user");
    }
}
