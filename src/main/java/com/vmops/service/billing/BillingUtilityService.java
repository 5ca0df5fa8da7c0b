package com.vmops.service.billing;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.usage.model.BillingPeriodDates;

/**
 * The bookkeeping of account statements, shared by the billing services.
 */
public interface BillingUtilityService {

    /**
     * Opens the provisional statement of the period, after the previous statement if there is one:
     * what was left to settle is brought forward, and each user of the tenant gets a spend summary.
     */
    AccountStatement createAccountStatement(Tenant tenant, BillingPeriodDates period, AccountStatement previous);

    /**
     * Brings the final charges of the statement before this one (by period) forward to it, if any,
     * and sets its final charges again.
     */
    void updateFinalCharges(AccountStatement statement);

    /**
     * Carries a statement just posted forward to the provisional statement of the next period, if
     * one exists: its balance forward and final charges are set again, and its ledger records are
     * voided and reissued with the new running balances.
     */
    void carryForward(AccountStatement posted);
}
