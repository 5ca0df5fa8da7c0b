package com.vmops.service.exceptions;

/**
 * A statement that is posted already cannot be posted again.
 */
public class StatementAlreadyPostedException extends BillingServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * It is a BillingServiceException, so handlers of billing refusals catch it too.
     */
    public StatementAlreadyPostedException(String message) {
        super(message);
    }
}
