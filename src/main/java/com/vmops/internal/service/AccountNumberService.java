package com.vmops.internal.service;

/**
 * Hands out the account ids of new tenants: two capital letters followed by digits.
 */
public interface AccountNumberService {

    /**
     * Each call hands out the id of one new tenant.
     */
    String next();
}
