package com.vmops.service.billing;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;

/**
 * A tenant's account statements, invoices and payments.
 */
public interface BillingService {

    /**
     * The provisional statement of the current billing period: the not yet ended one that started
     * last. When every provisional statement has ended, they are posted and the next one is opened.
     * The subscriptions due to renew by its end, missed renewals included, get renewal invoices on it.
     */
    AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant);

    /**
     * As getOrCreateProvisionalAccountStatement, except that the statement opened after ended ones is
     * that of the period holding today: the periods missed in between get none.
     */
    AccountStatement getOrCreateCurrentAccountStatement(Tenant tenant);

    /**
     * The tenant's statements, of the state and settled flag if given, by the order given (by start
     * date if none), descending unless ascending is true. Pages count from 1; null means all.
     */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, AccountStatement.OrderBy orderBy, Boolean ascending);

    /**
     * Records a payment or credit on the current statement and applies it to the given invoice, or
     * else to the due invoices, oldest first. AUTO and MANUAL payments are charged through the payment
     * gateway; a failed charge records nothing and returns null, and an AUTO refund of more than the
     * balance is refused. A new tenant may only pay its
     * initial deposit, automatically, if its account type requires one: nothing is recorded for it,
     * and a failed deposit throws.
     *
     * @return the credit record, or null
     */
    SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type, String memo,
            Long invoiceId);

    /** The invoice of the tenant's statement ("current" for the current one), or null. */
    Invoice getInvoice(Tenant tenant, String statementUuid, String invoiceUuid);

    /**
     * The invoices of the tenant's statement ("current" for the current one) that match every
     * search argument given: state, type (names), username, handle, q (part of the handle) and due
     * ("true": something is due). Null values match all.
     */
    Set<Invoice> getInvoices(Tenant tenant, String statementUuid, Map<String, String> searchArgs);
}
