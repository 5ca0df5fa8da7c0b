package com.vmops.service.exceptions;

/**
 * A statement whose period has not ended and that has no ledger records yet cannot be posted.
 */
public class StatementCannotBePostedException extends BillingServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * It is a BillingServiceException, so handlers of billing refusals catch it too.
     */
    public StatementCannotBePostedException(String message) {
        super(message);
    }
}
