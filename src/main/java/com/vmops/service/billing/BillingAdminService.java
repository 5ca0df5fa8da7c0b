package com.vmops.service.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.Invoice;
import com.vmops.model.Product;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;

/**
 * The administration of billing: payments and credits recorded and cancelled by finance
 * administrators, invoices and statements posted or reset, the billing of tenants and users
 * started. Its payments and credits are refused as a BillingAdminServiceException: a record of an
 * invalid amount or type (AUTO payments are the payment run's) is, for one.
 */
public interface BillingAdminService extends BillingService {

    /**
     * Cancels the tenant's completed payment transaction of that id: its amount is charged back to
     * the current statement by a debit record referring to the payment's record, if any.
     */
    SalesLedgerRecord cancelPayment(Tenant tenant, String paymentTransactionId);

    /**
     * Cancels the tenant's payment or credit record: its amount is charged back to the current
     * statement by a debit record referring to it.
     */
    SalesLedgerRecord cancelCredit(Tenant tenant, SalesLedgerRecord record, String memo);

    /**
     * Posts the provisional statement, once its period has ended or, before, if it has ledger
     * records already.
     */
    AccountStatement postAccountStatement(AccountStatement statement);

    /**
     * Rebuilds the tenant's latest provisional statement: its invoices are removed and their records
     * deleted, its charges and spend start again from today at zero, and each subscription of the
     * tenant is invoiced anew. Payments and credits stay.
     */
    void resetStatement(Tenant tenant);

    /** Adds the invoice as it is to the statement, provisional; the statement's totals are the caller's. */
    Invoice addProvisionalInvoice(Invoice invoice, AccountStatement statement);

    /**
     * Posts the provisional invoice on the statement as of the date: priced, discounted, taxed and
     * charged by a ledger record with the memo.
     */
    Invoice postInvoice(Tenant tenant, Invoice invoice, AccountStatement statement, Date date, String memo);

    /**
     * Charges the user's spend per product to the user's close-out invoice on the statement, a line
     * each with the discount and tax lines; the invoice stays provisional but counts on the statement.
     */
    Invoice chargeCloseOutInvoice(User user, AccountStatement statement, Map<Product, BigDecimal> spends);

    /** The user's close-out invoice on the current statement of the user's tenant, or null. */
    Invoice getCloseOutInvoice(User user);

    /** Starts the billing of the tenant: the statement of its first billing period. */
    void initialize(Tenant tenant);

    /** Starts the billing of a new user of a tenant: a spend summary and a close-out invoice. */
    void initialize(User user);

    /** The tenant's provisional statements whose periods start before the date, the latest first. */
    List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant);

    /** The tax on the amount. */
    BigDecimal getTaxableAmount(BigDecimal amount);
}
