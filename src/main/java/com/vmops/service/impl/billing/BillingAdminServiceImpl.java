/*
 * Adds administrative billing operations to BillingServiceImpl: recording manual payments and
 * credits, cancelling them, posting, resetting and opening account statements, and starting a
 * user's billing. The three methods that move money require a finance or root role through
 * PreAuthorize, and wrap any runtime exception as BillingAdminServiceException. Cancellation goes
 * through chargeBack, which adds a CANCELLATION debit to the provisional statement and raises its
 * utility and final charges by the same amount. resetStatement keeps those debits while it
 * rebuilds everything that comes from invoices. Statement work relies on inherited members such as
 * accountStatementDAO, invoiceService and dateTimeService.
 */
package com.vmops.service.impl.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Invoice;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.SalesLedgerRecord.Type;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.service.exceptions.BillingAdminServiceException;
import com.vmops.service.exceptions.StatementAlreadyPostedException;
import com.vmops.service.exceptions.StatementAlreadyProvisionedException;
import com.vmops.service.exceptions.StatementCannotBePostedException;
import com.vmops.service.exceptions.UserAlreadyInitializedException;
import com.vmops.utils.BillingUtils;

@Service
@Transactional
public class BillingAdminServiceImpl extends BillingServiceImpl implements BillingAdminService {

    /**
     * Spring Security expression shared by the payment and credit methods; either role is enough.
     */
    private static final String FINANCE_ADMIN = "hasAnyRole('ROLE_FINANCE_CRUD', 'ROLE_ROOT')";

    /** The payments and credits an administrator may record. */
    private static final Set<Type> MANUAL_TYPES = EnumSet.of(Type.MANUAL, Type.RECORD, Type.NOTIONAL,
            Type.SERVICE_CREDIT, Type.ADJUSTMENT);

    @Override
    @PreAuthorize(FINANCE_ADMIN)
    public SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, Type type, String memo,
            Long invoiceId) {
        try {
            // Every check runs before the superclass is called, so a refused request records
            // nothing.
            if (tenant == null || amount == null || type == null) {
                throw new BillingAdminServiceException("One or more input parameters is null");
            }
            // signum rejects zero at any scale, such as 0.00, as well as negative amounts.
            if (amount.signum() <= 0) {
                throw new BillingAdminServiceException("Credit Amount should be greater then 0");
            }
            if (!MANUAL_TYPES.contains(type)) {
                throw new BillingAdminServiceException("This operation is not allowed for given sales record type");
            }
            return super.addPaymentOrCredit(tenant, amount, type, memo, invoiceId);
        } catch (RuntimeException e) {
            throw new BillingAdminServiceException(e);
        }
    }

    @Override
    @PreAuthorize(FINANCE_ADMIN)
    public SalesLedgerRecord cancelPayment(Tenant tenant, String paymentTransactionId) {
        try {
            PaymentTransaction transaction = paymentTransactionDAO.find(paymentTransactionId);
            // The payment must exist, belong to this tenant by id, and be completed; once it has
            // been cancelled, it cannot be cancelled again.
            if (transaction == null || !transaction.getTenant().getId().equals(tenant.getId())
                    || transaction.getState() != PaymentTransaction.State.COMPLETED) {
                throw new BillingAdminServiceException("Tenant " + tenant.getUuid() + " has no completed payment "
                        + paymentTransactionId);
            }
            SalesLedgerRecord payment = null;
            // Keeps the last non-voided record tied to this transaction object by identity;
            // payment stays null when there is none.
            for (SalesLedgerRecord record : accountStatementDAO.listPaymentAndCreditsSalesLedgerRecords(tenant, 0, 0)) {
                if (record.getPaymentTransaction() == transaction && !record.isVoided()) {
                    payment = record;
                }
            }
            // The state change and the debit happen in the same transaction.
            transaction.setState(PaymentTransaction.State.CANCELLED);
            return chargeBack(tenant, transaction.getAmount(), null, transaction, payment);
        } catch (RuntimeException e) {
            throw new BillingAdminServiceException(e);
        }
    }

    @Override
    @PreAuthorize(FINANCE_ADMIN)
    public SalesLedgerRecord cancelCredit(Tenant tenant, SalesLedgerRecord record, String memo) {
        try {
            // Only a non-voided credit record of this tenant can be cancelled, and only if no
            // existing record already cancels it.
            if (!(record instanceof SalesLedgerCreditRecord) || record.isVoided()
                    || !record.getTenant().getId().equals(tenant.getId()) || isCancelled(tenant, record)) {
                throw new BillingAdminServiceException("Tenant " + tenant.getUuid() + " has no payment or credit "
                        + record.getUuid() + " to cancel");
            }
            return chargeBack(tenant, record.getTransactionAmount(), memo, record.getPaymentTransaction(), record);
        } catch (RuntimeException e) {
            throw new BillingAdminServiceException(e);
        }
    }

    /**
     * Searches every statement of the tenant, with all filters null, for a non-voided record whose
     * cancellation reference is this same object.
     */
    private boolean isCancelled(Tenant tenant, SalesLedgerRecord record) {
        for (AccountStatement statement : getAccountStatements(tenant, null, null, null, null, null, null)) {
            for (SalesLedgerRecord each : statement.getSalesLedgerNonVoidedRecords()) {
                if (each.getCancellationReferenceId() == record) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Charges a cancelled payment or credit back to the current statement, among its utility charges. */
    private SalesLedgerRecord chargeBack(Tenant tenant, BigDecimal amount, String memo,
            PaymentTransaction transaction, SalesLedgerRecord cancelled) {
        // The debit goes on the provisional statement, which is created if the tenant has none.
        AccountStatement statement = getOrCreateProvisionalAccountStatement(tenant);
        SalesLedgerRecord record = new SalesLedgerDebitRecord(statement, Type.CANCELLATION, amount, memo, transaction,
                null, cancelled);
        statement.addSalesLedgerRecord(record);
        // Example: cancelling 50.00 on a statement whose utility charges are 10.00 and final
        // charges 30.00 leaves them at 60.00 and 80.00.
        statement.setUtilityCharges(statement.getUtilityCharges().add(amount));
        statement.setFinalCharges(statement.getFinalCharges().add(amount));
        accountStatementDAO.save(statement);
        return record;
    }

    @Override
    public AccountStatement postAccountStatement(AccountStatement statement) {
        if (statement.getState() == AccountStatement.State.POSTED) {
            throw new StatementAlreadyPostedException("Statement " + statement.getUuid() + " is posted already");
        }
        // Before its period ends, a statement can be posted only if it holds non-voided ledger
        // records. Once the end date is before the current date, it can always be posted. Example:
        // a period ending tomorrow with no records throws.
        if (!statement.getBillingPeriodEndDate().before(dateTimeService.getCurrentDate())
                && statement.getSalesLedgerNonVoidedRecords().isEmpty()) {
            throw new StatementCannotBePostedException("The period of statement " + statement.getUuid()
                    + " has not ended");
        }
        postStatement(statement);
        return accountStatementDAO.save(statement);
    }

    @Override
    public void resetStatement(Tenant tenant) {
        // Picks the provisional statement with the largest id; if there is none, it throws.
        AccountStatement statement = null;
        for (AccountStatement provisional : getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, null,
                null, null, null, null)) {
            if (statement == null || provisional.getId() > statement.getId()) {
                statement = provisional;
            }
        }
        if (statement == null) {
            throw new BillingAdminServiceException("Tenant " + tenant.getUuid() + " has no provisional statement");
        }
        Date now = dateTimeService.getCurrentDate();
        // Invoices are marked removed at the reset time instead of being deleted; any already
        // removed keep their earlier date.
        for (Invoice invoice : statement.getInvoices()) {
            if (invoice.getRemoved() == null) {
                invoice.setRemoved(now);
            }
        }
        BigDecimal cancellations = BigDecimal.ZERO;
        // Records tied to an invoice are dropped through the iterator while walking the list.
        // Non-voided debits with no invoice stay, and their amounts are summed.
        for (Iterator<SalesLedgerRecord> records = statement.getSalesLedgerRecords().iterator(); records.hasNext();) {
            SalesLedgerRecord record = records.next();
            if (record.getInvoice() != null) {
                records.remove();
            } else if (record instanceof SalesLedgerDebitRecord && !record.isVoided()) {
                cancellations = cancellations.add(record.getTransactionAmount());
            }
        }
        statement.setRenewalCharges(BigDecimal.ZERO);
        statement.setSubscriptionCharges(BigDecimal.ZERO);
        // Utility charges are rebuilt from the kept debits alone; every other charge total starts
        // again at zero.
        statement.setUtilityCharges(cancellations);
        statement.setTaxes(BigDecimal.ZERO);
        statement.setDiscounts(BigDecimal.ZERO);
        statement.getDailyAccountSpend().clear();
        // The zero takes the currency's default decimal places, so USD gives 0.00 and JPY gives 0.
        BigDecimal zero = BigDecimal.ZERO.setScale(Currency.getInstance(tenant.getCurrency().getCurrencyCode())
                .getDefaultFractionDigits());
        // Every user of the tenant gets a spend summary, created if missing, and each one is reset
        // to that zero at the reset time.
        for (User user : tenant.getUsers()) {
            UserSpendSummary summary = statement.getSpendSummaryByUser(user);
            if (summary == null) {
                summary = new UserSpendSummary(statement, user);
                statement.getUserSpendSummary().add(summary);
            }
            summary.reset(now, zero);
        }
        // Each subscription invoice is generated again; addProvisionalInvoice saves and flushes
        // once for each invoice.
        for (Subscription subscription : subscriptionService.getSubscriptions(tenant)) {
            addProvisionalInvoice(invoiceService.generateSubscriptionInvoice(subscription, statement), statement);
        }
        // Final charges are computed only after all invoices are back on the statement.
        billingUtilityService.updateFinalCharges(statement);
        accountStatementDAO.save(statement);
    }

    @Override
    public Invoice addProvisionalInvoice(Invoice invoice, AccountStatement statement) {
        invoice.setAccountStatement(statement);
        statement.addInvoice(invoice);
        accountStatementDAO.save(statement);
        // The flush writes the statement with its new invoice at once.
        accountStatementDAO.flush();
        return invoice;
    }

    @Override
    public Invoice getCloseOutInvoice(User user) {
        // Creates the provisional statement if the tenant has none, then reads the close-out
        // invoice from it.
        return getOrCreateProvisionalAccountStatement(user.getTenant()).getCloseOutInvoice(user);
    }

    @Override
    public void initialize(Tenant tenant) {
        // A tenant is opened only once: any provisional statement means its billing has already
        // started.
        if (!getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, null, null, null, null, null).isEmpty()) {
            throw new StatementAlreadyProvisionedException("The billing of tenant " + tenant.getUuid()
                    + " has started already");
        }
        // BillingUtils derives the first billing period from the tenant and the application
        // configuration.
        openAccountStatement(tenant, BillingUtils.getFirstBillingPeriod(tenant, appConfig), null);
    }

    @Override
    public void initialize(User user) {
        AccountStatement statement = getOrCreateProvisionalAccountStatement(user.getTenant());
        // A user who already has a summary on the current statement counts as initialized;
        // otherwise the summary and a close-out invoice are added together.
        if (statement.getSpendSummaryByUser(user) != null) {
            throw new UserAlreadyInitializedException("The billing of user " + user.getUsername() + " has started already");
        }
        statement.getUserSpendSummary().add(new UserSpendSummary(statement, user));
        statement.addInvoice(invoiceService.generateCloseOutInvoice(user, statement));
        accountStatementDAO.save(statement);
    }

    @Override
    public List<AccountStatement> getProvisionalStatementsBefore(Date date, Tenant tenant) {
        List<AccountStatement> statements = new ArrayList<AccountStatement>();
        for (AccountStatement statement : getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, null,
                null, null, null, null)) {
            // The comparison is strict, so a statement that starts exactly at the given date is
            // left out.
            if (statement.getBillingPeriodStartDate().before(date)) {
                statements.add(statement);
            }
        }
        return statements;
    }
}
