package com.vmops.service.exceptions;

/**
 * A billing administration request that failed, with the failure as its cause.
 */
public class BillingAdminServiceException extends RuntimeException {

    /**
     * The class is unchecked, so callers need not declare it in throws clauses.
     */
    private static final long serialVersionUID = 1L;

    public BillingAdminServiceException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, and the cause's stack trace is kept.
     */
    public BillingAdminServiceException(Throwable cause) {
        super(cause);
    }
}
