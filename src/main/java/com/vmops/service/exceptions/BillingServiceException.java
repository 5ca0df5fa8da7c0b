package com.vmops.service.exceptions;

/**
 * A payment or billing request that the billing rules refuse.
 */
public class BillingServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked: a refusal reaches callers without throws clauses, and the subclasses name the
     * rule.
     */
    public BillingServiceException(String message) {
        super(message);
    }
}
