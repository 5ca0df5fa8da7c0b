package com.vmops.service.billing;

import com.vmops.model.billing.AccountStatement;

/**
 * The making of account statements, shared by the billing services.
 */
public interface BillingUtilityService {

    /**
     * Opens the provisional statement of the billing period after the given one: what was left to
     * settle is brought forward, and each user of the tenant gets a spend summary and a close-out
     * invoice, each active subscription a renewal invoice.
     */
    AccountStatement createNextAccountStatement(AccountStatement previous);
}
