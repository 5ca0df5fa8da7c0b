package com.vmops.service.exceptions;

/**
 * A user can only be created in a tenant.
 */
public class TenantRequiredException extends Exception {

    /**
     * Only the default constructor exists, so it carries no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
