package com.vmops.billing.job.service;

/**
 * A billing job run for one tenant at a time.
 */
public interface BillingProcess {

    /** Runs the job for the tenant with the param (Tenant.getParam). */
    void process(String tenantParam);
}
