package com.vmops.service.impl.billing;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory.ConnectorType;
import com.vmops.internal.service.InvoiceService;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.Product;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.TenantExtraInformation;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.SalesLedgerRecord.Type;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.DateTimeService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.billing.BillingService;
import com.vmops.service.billing.BillingUtilityService;
import com.vmops.service.exceptions.BillingServiceException;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.utils.BillingUtils;

/**
 * The billing of tenants: their statements, invoices and payments. Statements are made, and
 * invoices priced and posted, here; the billing administration adds to it.
 */
@Service("billingService")
@Transactional
public class BillingServiceImpl implements BillingService {

    /** Stands for the current statement in place of a statement uuid. */
    private static final String CURRENT = "current";

    /**
     * Percent divisor. Since 100 = 2² × 5², dividing by it always terminates, so an exact
     * BigDecimal divide by it never throws.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Autowired
    protected AccountStatementDAO accountStatementDAO;

    @Autowired
    protected PaymentTransactionDAO paymentTransactionDAO;

    @Autowired
    protected DateTimeService dateTimeService;

    @Autowired
    protected BillingUtilityService billingUtilityService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    protected InvoiceService invoiceService;

    @Autowired
    protected SubscriptionService subscriptionService;

    @Autowired
    private ProductBundleService productBundleService;

    /** The billing periods, the invoice handles and the tax. */
    @Autowired
    protected Configuration appConfig;

    /**
     * Opens, if needed, the period right after the latest statement, even if that period has
     * already ended.
     */
    @Override
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant) {
        return getOrCreateProvisionalAccountStatement(tenant, false);
    }

    /**
     * Opens, if needed, the period that holds now, and skips any periods that have wholly ended.
     */
    @Override
    public AccountStatement getOrCreateCurrentAccountStatement(Tenant tenant) {
        return getOrCreateProvisionalAccountStatement(tenant, true);
    }

    /**
     * The provisional statement of the current period, after posting the ended ones; the statement
     * opened after them is that of the next period or, if current, of the period that holds now.
     */
    private AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant, boolean current) {
        Date now = dateTimeService.getCurrentDate();
        List<AccountStatement> provisional = accountStatementDAO.getAccountStatements(tenant,
                AccountStatement.State.PROVISIONAL, null, null, null, null, null);
        // The first provisional statement not yet ended is the open one. Renewals due by its end
        // are added on every call.
        for (AccountStatement statement : provisional) {
            if (!statement.getBillingPeriodEndDate().before(now)) {
                renewSubscriptions(statement);
                return statement;
            }
        }
        // Every provisional statement left has ended, or it would have been returned above. Each
        // is posted, walking the list from its end.
        for (int i = provisional.size() - 1; i >= 0; i--) {
            postStatement(provisional.get(i));
        }
        // Page 1 of size 1 returns only the first statement in the DAO's default order, including
        // the statements just posted.
        List<AccountStatement> latest = accountStatementDAO.getAccountStatements(tenant, null, 1, 1, null, null, null);
        // No statement at all means billing never began for the tenant, so nothing is opened.
        if (latest.isEmpty()) {
            throw new BillingServiceException("Billing of tenant " + tenant.getUuid() + " has not started");
        }
        AccountStatement previous = latest.get(0);
        BillingPeriodDates period = BillingUtils.getNextBillingPeriodDates(tenant, previous, appConfig);
        // Only for the current statement, periods that ended wholly before now are skipped. Such
        // periods get no statements of their own.
        while (current && period.getBillingPeriodEndDate().before(now)) {
            period = BillingUtils.getNextBillingPeriodDates(tenant, period.getBillingPeriodEndDate(), appConfig);
        }
        // The statement found above is the one carried forward, even when skipped periods lie
        // between.
        return openAccountStatement(tenant, period, previous);
    }

    /**
     * Opens the statement of the period, after the previous one if any, with a close-out invoice for
     * each user of the tenant and the renewals due by its end.
     */
    protected AccountStatement openAccountStatement(Tenant tenant, BillingPeriodDates period,
            AccountStatement previous) {
        AccountStatement statement = billingUtilityService.createAccountStatement(tenant, period, previous);
        // One close-out invoice for each user present at opening. A user without one gets it from
        // chargeCloseOutInvoice.
        for (User user : tenant.getUsers()) {
            statement.addInvoice(invoiceService.generateCloseOutInvoice(user, statement));
        }
        renewSubscriptions(statement);
        return statement;
    }

    /**
     * Adds a renewal invoice to the statement for each active subscription of its tenant due to
     * renew by the statement's end, renewals missed before included; it counts in the renewal
     * charges until posted.
     */
    private void renewSubscriptions(AccountStatement statement) {
        for (Subscription subscription : subscriptionService.findAllSubscriptionsByState(statement.getTenant(), null,
                null, null, 0, 0, Subscription.State.ACTIVE)) {
            Date renewal = subscription.getNextRenewalDate();
            // A renewal that falls exactly on the end date is included. A subscription with no
            // next renewal date never renews here.
            if (renewal != null && !renewal.after(statement.getBillingPeriodEndDate())) {
                Invoice invoice = subscriptionService.renewSubscription(subscription, statement);
                statement.addInvoice(invoice);
                // Renewal charges sum the unposted renewal invoices. postInvoice takes each one
                // back off when it posts it.
                statement.setRenewalCharges(statement.getRenewalCharges().add(invoice.getAmount()));
            }
        }
    }

    /**
     * Posts the statement: its provisional invoices are posted, those not yet charged to it are
     * charged, and the statement is carried forward to the next one.
     */
    protected void postStatement(AccountStatement statement) {
        Date now = dateTimeService.getCurrentDate();
        for (Invoice invoice : statement.getInvoices()) {
            // Removed invoices, and invoices already posted, are left as they are.
            if (invoice.getRemoved() == null && invoice.getState() == Invoice.InvoiceState.Provisional) {
                // An invoice that already has a live ledger record on this statement, such as a
                // charged close-out invoice, only changes state. Passing it through postInvoice
                // would add a second debit and count its charges twice.
                if (isCharged(statement, invoice)) {
                    invoice.setState(Invoice.InvoiceState.Posted);
                } else {
                    postInvoice(statement.getTenant(), invoice, statement, now, null);
                }
            }
        }
        // This must come after the invoices are charged, because carryForward hands the next
        // statement this one's latest ledger record.
        statement.post();
        billingUtilityService.carryForward(statement);
    }

    /**
     * Compares by identity, so the invoice must be the very instance the record refers to. Voided
     * records do not count.
     */
    private static boolean isCharged(AccountStatement statement, Invoice invoice) {
        for (SalesLedgerRecord record : statement.getSalesLedgerNonVoidedRecords()) {
            if (record.getInvoice() == invoice) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the provisional invoice on the statement as of the date. A renewal leaves the renewal
     * charges and becomes a subscription invoice charging the bundle's recurring price of the date;
     * other invoices charge their charge lines, or their amount if they have none. The tenant's
     * discount comes off the charges and the tax is added, each as a line, and the invoice is charged
     * to the statement by a ledger record with the memo.
     */
    public Invoice postInvoice(Tenant tenant, Invoice invoice, AccountStatement statement, Date date, String memo) {
        // Posting an invoice a second time would add a second debit to the statement.
        if (invoice.getState() == Invoice.InvoiceState.Posted) {
            throw new BillingServiceException("Invoice " + invoice.getUuid() + " is posted already");
        }
        if (invoice.getType() == Invoice.Type.Renewal) {
            // Takes back the amount renewSubscriptions added, before the invoice is repriced.
            statement.setRenewalCharges(statement.getRenewalCharges().subtract(invoice.getAmount()));
            Subscription subscription = invoice.getSubscription();
            // Priced as of the posting date, not the renewal date. For example, a recurring price
            // of 20.00 at quantity 3 charges 60.00.
            BigDecimal charges = productBundleService.getPrice(subscription.getProductBundle(),
                    tenant.getSourceChannel(), tenant.getCurrency(), true, date).multiply(
                    BigDecimal.valueOf(subscription.getQuantity()));
            setItem(invoice, InvoiceItem.ChargeType.CHARGE, charges, null);
            invoice.setType(Invoice.Type.Subscription);
        } else if (getItem(invoice, InvoiceItem.ChargeType.CHARGE) == null) {
            setItem(invoice, InvoiceItem.ChargeType.CHARGE, invoice.getAmount(), null);
        }
        invoice.setState(Invoice.InvoiceState.Posted);
        charge(tenant, invoice, statement, memo);
        return invoice;
    }

    /**
     * Charges the user's spend per product to the user's close-out invoice on the statement (made if
     * it has none), a charge line each, with the discount and tax lines. The invoice stays
     * provisional; what it charged before is taken off the statement and its ledger record voided.
     */
    public Invoice chargeCloseOutInvoice(User user, AccountStatement statement, Map<Product, BigDecimal> spends) {
        Invoice invoice = statement.getCloseOutInvoice(user);
        if (invoice == null) {
            invoice = invoiceService.generateCloseOutInvoice(user, statement);
            statement.addInvoice(invoice);
        }
        // This runs before the lines change, because count() subtracts what the invoice shows now,
        // and that must still be what it was charged with. A first charge finds no record and
        // subtracts nothing.
        for (SalesLedgerRecord record : statement.getSalesLedgerNonVoidedRecords()) {
            if (record.getInvoice() == invoice) {
                record.setVoided(true);
                count(statement, invoice, false);
            }
        }
        // A copy, so the caller's map is left as given. Products still in it after the loop below
        // get new lines, in the map's order.
        Map<Product, BigDecimal> rest = new LinkedHashMap<Product, BigDecimal>(spends);
        for (InvoiceItem item : invoice.getInvoiceItems()) {
            if (item.getChargeType() == InvoiceItem.ChargeType.CHARGE) {
                // A product no longer among the spends keeps its line, at zero. If two lines share
                // a product, the second gets zero.
                BigDecimal spend = rest.remove(item.getProduct());
                item.setAmount(spend == null ? BigDecimal.ZERO : spend);
            }
        }
        for (Map.Entry<Product, BigDecimal> spend : rest.entrySet()) {
            invoice.getInvoiceItems().add(new InvoiceItem(invoice, spend.getValue(), spend.getKey(),
                    InvoiceItem.ChargeType.CHARGE, invoice.getServiceStartDate(), invoice.getServiceEndDate(), null,
                    null, null, null, null));
        }
        // The invoice stays provisional, so each later call can void it and charge it again.
        charge(statement.getTenant(), invoice, statement, null);
        return invoice;
    }

    /**
     * Takes the tenant's discount off the invoice's charge lines and adds the tax, each as a line,
     * sets the amount and charges the invoice to the statement by a ledger record with the memo.
     */
    private void charge(Tenant tenant, Invoice invoice, AccountStatement statement, String memo) {
        // Worked example: charges 200.00, discount 10 %, tax 8 %. The discount is 20.00, the tax
        // is 8 % of 180.00 = 14.40, and the amount is 194.40.
        BigDecimal charges = invoice.getRawAmount();
        TenantExtraInformation terms = tenant.getTenantExtraInformation();
        BigDecimal discount = BigDecimal.ZERO;
        // With no terms, or a zero percent, there is no discount and no discount line is written.
        if (terms != null && terms.getDiscountPercent().signum() != 0) {
            discount = percentOf(charges, terms.getDiscountPercent());
            setItem(invoice, InvoiceItem.ChargeType.DISCOUNT, discount.negate(), terms.getDiscountPercent() + " %");
        }
        BigDecimal taxPercent = getTaxPercent();
        // Tax is worked out on the charges after the discount.
        BigDecimal tax = percentOf(charges.subtract(discount), taxPercent);
        // The tax line is always written, at zero when no tax percent is set.
        setItem(invoice, InvoiceItem.ChargeType.TAX, tax, taxPercent + " %");
        BigDecimal amount = charges.subtract(discount).add(tax);
        invoice.setAmount(amount);
        // Charging resets the amount due to the full amount, whatever was paid before.
        invoice.setAmountDue(amount);
        // Counted before the debit record is added. The record carries the full amount, tax
        // included.
        count(statement, invoice, true);
        statement.addSalesLedgerRecord(new SalesLedgerDebitRecord(statement, Type.INVOICE, amount, memo, null,
                invoice, null));
        accountStatementDAO.save(statement);
    }

    /**
     * Adds the invoice's lines to the statement's charges, discounts and taxes and its amount to the
     * final charges, or takes them off.
     */
    private static void count(AccountStatement statement, Invoice invoice, boolean add) {
        // The parts are read back from the invoice: the discount is charges less subtotal, and the
        // tax is amount less subtotal. For example, 200.00 with a subtotal of 180.00 and an amount
        // of 194.40 gives a discount of 20.00 and tax of 14.40. The statement keeps discounts as
        // positive sums.
        BigDecimal charges = invoice.getRawAmount();
        BigDecimal discount = charges.subtract(invoice.getSubTotal());
        BigDecimal amount = invoice.getAmount();
        BigDecimal tax = amount.subtract(invoice.getSubTotal());
        // Removing negates each part, so it undoes adding exactly only while the invoice's lines
        // are unchanged.
        if (!add) {
            charges = charges.negate();
            discount = discount.negate();
            tax = tax.negate();
            amount = amount.negate();
        }
        // Close-out invoices count as utility charges. Every other type, renewals included, counts
        // as subscription charges.
        if (invoice.getType() == Invoice.Type.CloseOut) {
            statement.setUtilityCharges(statement.getUtilityCharges().add(charges));
        } else {
            statement.setSubscriptionCharges(statement.getSubscriptionCharges().add(charges));
        }
        statement.setDiscounts(statement.getDiscounts().add(discount));
        statement.setTaxes(statement.getTaxes().add(tax));
        statement.setFinalCharges(statement.getFinalCharges().add(amount));
    }

    /**
     * Returns the first line of the type. Later lines of the same type are never found here.
     */
    private static InvoiceItem getItem(Invoice invoice, InvoiceItem.ChargeType chargeType) {
        for (InvoiceItem item : invoice.getInvoiceItems()) {
            if (item.getChargeType() == chargeType) {
                return item;
            }
        }
        return null;
    }

    /** Sets the amount of the invoice's line of the charge type, adding the line if it has none. */
    private static void setItem(Invoice invoice, InvoiceItem.ChargeType chargeType, BigDecimal amount,
            String description) {
        InvoiceItem item = getItem(invoice, chargeType);
        if (item == null) {
            // A new line has no product and carries the invoice's service dates and subscription.
            invoice.getInvoiceItems().add(new InvoiceItem(invoice, amount, null, chargeType,
                    invoice.getServiceStartDate(), invoice.getServiceEndDate(), null, invoice.getSubscription(), null,
                    null, description));
        } else {
            item.setAmount(amount);
        }
    }

    /** The tax on the amount, at the configured percent. */
    public BigDecimal getTaxableAmount(BigDecimal amount) {
        return percentOf(amount, getTaxPercent());
    }

    private BigDecimal getTaxPercent() {
        String percent = appConfig.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_tax_percent);
        // An unset tax percent means no tax. A value that is not a number throws
        // NumberFormatException.
        return percent == null ? BigDecimal.ZERO : new BigDecimal(percent.trim());
    }

    private static BigDecimal percentOf(BigDecimal amount, BigDecimal percent) {
        // The scale grows by two. For example, 12.50 × 7.5 = 93.750, and divided by 100 this gives
        // 0.93750.
        return amount.multiply(percent).divide(HUNDRED);
    }

    @Override
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, AccountStatement.OrderBy orderBy, Boolean ascending) {
        return accountStatementDAO.getAccountStatements(tenant, state, page, perPage, settled, orderBy, ascending);
    }

    /**
     * Records a payment or credit on the tenant's provisional statement, charging it through the
     * payment gateway where the type calls for it. Returns null when an active tenant's charge
     * does not complete.
     */
    @Override
    public SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, Type type, String memo,
            Long invoiceId) {
        // A tenant still NEW has no statement yet.
        boolean active = tenant.getState() != Tenant.State.NEW;
        if (!active && (type != Type.AUTO || !tenant.getAccountType().isDepositRequired())) {
            throw new BillingServiceException("Tenant " + tenant.getUuid()
                    + " is new: it can only pay a deposit its account type requires, automatically");
        }
        // Looking up the statement may post ended statements and open a new one.
        AccountStatement statement = active ? getOrCreateProvisionalAccountStatement(tenant) : null;
        BigDecimal balance = active ? statement.getFinalCharges() : BigDecimal.ZERO;
        // Looked up before any gateway call, so an unknown invoice id fails before any money is
        // captured.
        Invoice invoice = invoiceId == null ? null : findInvoice(tenant, invoiceId);
        PaymentTransaction transaction = null;
        if (isPaymentGatewayCommunicationRequired(amount, balance, type)) {
            PaymentGatewayService gateway = (PaymentGatewayService) connectorManagementService
                    .getOssServiceInstancebycategory(ConnectorType.PAYMENT_GATEWAY);
            if (gateway == null) {
                throw new BillingServiceException("No payment gateway is configured");
            }
            // The transaction is saved whatever its outcome, before deciding whether to record it.
            transaction = paymentTransactionDAO.save(gateway.captureWithAuthorization(tenant, amount));
            if (!isSlrCreationRequired(tenant, type, active, transaction)) {
                // A deposit that did not complete fails the call. An active tenant's uncompleted
                // charge returns null with no ledger record.
                if (!active && transaction.getState() != PaymentTransaction.State.COMPLETED) {
                    throw new BillingServiceException("The deposit of tenant " + tenant.getUuid() + " failed");
                }
                return null;
            }
        } else if (!active || type == Type.AUTO) {
            throw new BillingServiceException("An automatic payment of " + amount
                    + " cannot be made against a balance of " + balance);
        }

        // Reached only for an active tenant, so the statement is set.
        SalesLedgerCreditRecord record = new SalesLedgerCreditRecord(amount, statement, type, memo, transaction);
        statement.addSalesLedgerRecord(record);
        statement.setCredits(statement.getCredits().add(amount));
        // For example, a balance of 120.00 less a payment of 50.00 leaves final charges of 70.00.
        statement.setFinalCharges(balance.subtract(amount));
        accountStatementDAO.save(statement);
        if (isPayOffDueInvoiceRequired(type, active, record)) {
            if (invoice != null) {
                // A named invoice takes the whole payment, floored at zero. For example, 50.00
                // paid against 30.00 due leaves 0.
                BigDecimal due = invoice.getAmountDue().subtract(amount);
                invoice.setAmountDue(due.signum() < 0 ? BigDecimal.ZERO : due);
            } else {
                payOffDueInvoices(tenant, balance, amount, type);
            }
        }
        return record;
    }

    /**
     * Applies a payment to the tenant's due invoices. A payment that clears the balance pays every
     * invoice and leaves nothing to settle on the latest posted statement. Otherwise it goes to the
     * invoices of the posted statements, oldest first: a rest of at least an invoice's amount pays
     * the invoice and is reduced by that amount, even where less was due; a smaller rest goes to the
     * invoice as far as it reaches. An automatic payment leaves on each posted statement, as its
     * amount to be settled, the balance still owed after its invoices; any other lowers that of the
     * latest posted statement.
     */
    private void payOffDueInvoices(Tenant tenant, BigDecimal balance, BigDecimal amount, Type type) {
        // Oldest period first, so the last posted statement seen is the latest one.
        List<AccountStatement> statements = accountStatementDAO.getAccountStatements(tenant, null, null, null, null,
                AccountStatement.OrderBy.BILLING_PERIOD_START_DATE, true);
        AccountStatement latestPosted = null;
        // The payment covers the whole balance, for example 50.00 paid against a balance of 40.00.
        if (balance.subtract(amount).signum() <= 0) {
            for (AccountStatement statement : statements) {
                for (Invoice invoice : statement.getInvoices()) {
                    if (invoice.getAmountDue().signum() > 0) {
                        invoice.setAmountDue(BigDecimal.ZERO);
                    }
                }
                if (statement.getState() == AccountStatement.State.POSTED) {
                    statement.setDueInvoicesPaid(true);
                    latestPosted = statement;
                }
            }
            if (latestPosted != null) {
                latestPosted.setAmountToBeSettled(BigDecimal.ZERO);
            }
            return;
        }
        BigDecimal rest = amount;
        BigDecimal owed = balance;
        for (AccountStatement statement : statements) {
            if (statement.getState() != AccountStatement.State.POSTED) {
                continue;
            }
            latestPosted = statement;
            boolean allPaid = true;
            for (Invoice invoice : statement.getInvoices()) {
                // Once the payment is used up, later invoices keep what is due on them.
                if (invoice.getAmountDue().signum() > 0 && rest.signum() > 0) {
                    BigDecimal paid;
                    if (rest.compareTo(invoice.getAmount()) >= 0) {
                        paid = invoice.getAmount();
                        invoice.setAmountDue(BigDecimal.ZERO);
                    } else {
                        // For example, a rest of 30.00 on an invoice of 100.00 with 60.00 due pays
                        // 30.00 and leaves 30.00 due.
                        paid = rest.min(invoice.getAmountDue());
                        invoice.setAmountDue(invoice.getAmountDue().subtract(paid));
                    }
                    rest = rest.subtract(paid);
                    owed = owed.subtract(paid);
                }
                // A statement counts as paid only if every invoice on it has nothing due,
                // including invoices this loop did not touch.
                allPaid &= invoice.getAmountDue().signum() <= 0;
            }
            statement.setDueInvoicesPaid(allPaid);
            if (type == Type.AUTO) {
                statement.setAmountToBeSettled(owed);
            }
        }
        if (type != Type.AUTO && latestPosted != null) {
            latestPosted.setAmountToBeSettled(latestPosted.getAmountToBeSettled().subtract(amount));
        }
    }

    /**
     * MANUAL payments are charged through the payment gateway, and AUTO ones unless they refund
     * more than the balance; the other types are only recorded.
     */
    private boolean isPaymentGatewayCommunicationRequired(BigDecimal amount, BigDecimal balance, Type type) {
        switch (type) {
        case MANUAL:
            return true;
        case AUTO:
            return amount.add(balance).signum() >= 0;
        default:
            return false;
        }
    }

    /** A completed charge is recorded; an automatic one only for an active tenant. */
    private boolean isSlrCreationRequired(Tenant tenant, Type type, boolean activeTenant,
            PaymentTransaction transaction) {
        return transaction != null && transaction.getState() == PaymentTransaction.State.COMPLETED
                && (type != Type.AUTO || activeTenant);
    }

    /** A recorded payment settles due invoices: an automatic one always, others when asked. */
    private boolean isPayOffDueInvoiceRequired(Type type, boolean settleDueInvoices, SalesLedgerCreditRecord record) {
        return record != null && (type == Type.AUTO || settleDueInvoices);
    }

    /**
     * Searches every statement of the tenant by id. The only caller passes a non-null id.
     */
    private Invoice findInvoice(Tenant tenant, Long invoiceId) {
        for (AccountStatement statement : accountStatementDAO.getAccountStatements(tenant, null, null, null, null,
                null, null)) {
            for (Invoice invoice : statement.getInvoices()) {
                if (invoiceId.equals(invoice.getId())) {
                    return invoice;
                }
            }
        }
        throw new BillingServiceException("Tenant " + tenant.getUuid() + " has no invoice " + invoiceId);
    }

    /**
     * Returns null when no invoice of the statement has the uuid.
     */
    @Override
    public Invoice getInvoice(Tenant tenant, String statementUuid, String invoiceUuid) {
        for (Invoice invoice : getStatementInvoices(tenant, statementUuid)) {
            if (invoice.getUuid().equals(invoiceUuid)) {
                return invoice;
            }
        }
        return null;
    }

    @Override
    public Set<Invoice> getInvoices(Tenant tenant, String statementUuid, Map<String, String> searchArgs) {
        Map<String, String> args = searchArgs == null ? Collections.<String, String> emptyMap() : searchArgs;
        Set<Invoice> invoices = new LinkedHashSet<Invoice>();
        for (Invoice invoice : getStatementInvoices(tenant, statementUuid)) {
            // Unknown keys are ignored, and each given key must match exactly, case included. "q"
            // must be a substring of the handle, so invoices with no handle are excluded. For
            // "due", > binds before ==: "true" keeps invoices with something due, and any other
            // value keeps those with nothing due.
            if (matches(args.get("state"), invoice.getState().name())
                    && matches(args.get("type"), invoice.getType().name())
                    && matches(args.get("username"), invoice.getUser() == null ? null : invoice.getUser()
                            .getUsername())
                    && matches(args.get("handle"), invoice.getInvoiceHandle())
                    && (args.get("q") == null || invoice.getInvoiceHandle() != null
                            && invoice.getInvoiceHandle().contains(args.get("q")))
                    && (args.get("due") == null || Boolean.parseBoolean(args.get("due")) == invoice.getAmountDue()
                            .signum() > 0)) {
                invoices.add(invoice);
            }
        }
        return invoices;
    }

    /** A null search value matches everything. */
    private static boolean matches(String searched, String value) {
        return searched == null || searched.equals(value);
    }

    /** The invoices of the tenant's statement of that uuid, or of the current one; none if no such. */
    private Set<Invoice> getStatementInvoices(Tenant tenant, String statementUuid) {
        // "current" is a keyword, not a uuid. Reading it can post ended statements and open the
        // current one.
        if (CURRENT.equals(statementUuid)) {
            return getOrCreateProvisionalAccountStatement(tenant).getInvoices();
        }
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        conditions.put("uuid", statementUuid);
        List<AccountStatement> statements = accountStatementDAO.findByCriteria(null, conditions);
        // Only the first match is used. An unknown uuid gives an empty set, not an error.
        return statements.isEmpty() ? Collections.<Invoice> emptySet() : statements.get(0).getInvoices();
    }
}
