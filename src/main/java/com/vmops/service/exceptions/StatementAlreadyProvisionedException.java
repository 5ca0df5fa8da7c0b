package com.vmops.service.exceptions;

/**
 * A tenant whose billing has started, with a provisional statement, cannot be initialized again.
 */
public class StatementAlreadyProvisionedException extends BillingServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * It is a BillingServiceException, so handlers of billing refusals catch it too.
     */
    public StatementAlreadyProvisionedException(String message) {
        super(message);
    }
}
