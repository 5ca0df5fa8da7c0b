package com.vmops.persistence.billing;

import java.util.List;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.persistence.GenericDAO;

public interface AccountStatementDAO extends GenericDAO<AccountStatement> {

    /**
     * The tenant's statements, of the state and settled flag if given, by the order given (by start
     * date if none), descending unless ascending is true. Pages count from 1; a null or 0 page or
     * size means all.
     */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, AccountStatement.OrderBy orderBy, Boolean ascending);

    /** The payment and credit records of the tenant in the order they were made; 0 means all. */
    List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, int page, int perPage);
}
