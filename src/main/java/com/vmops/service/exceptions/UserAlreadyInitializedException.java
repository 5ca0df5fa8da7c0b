package com.vmops.service.exceptions;

/**
 * A user who has a spend summary on the current statement already cannot be initialized again.
 */
public class UserAlreadyInitializedException extends BillingServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * It is a BillingServiceException, so handlers of billing refusals catch it too.
     */
    public UserAlreadyInitializedException(String message) {
        super(message);
    }
}
