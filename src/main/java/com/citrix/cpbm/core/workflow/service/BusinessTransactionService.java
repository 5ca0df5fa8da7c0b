package com.citrix.cpbm.core.workflow.service;

import java.util.List;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;

/**
 * Starts and tracks the business transactions of tenants and subscriptions.
 */
public interface BusinessTransactionService {

    BusinessTransaction save(BusinessTransaction businessTransaction);

    /** Ends the tenant's account through its workflow. */
    void terminate(Tenant tenant);

    /**
     * The subscription counterpart of terminate(Tenant).
     */
    void terminate(Subscription subscription);

    /** The transactions of the type and states on the tenant or subscription with the id, by page. */
    List<BusinessTransaction> getBusinessTransactions(Long discriminator, BusinessTransaction.Type type,
            BusinessTransaction.State[] states, int pageNo, int pageSize);
}
