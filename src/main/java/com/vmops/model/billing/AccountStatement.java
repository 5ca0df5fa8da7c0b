/*
 * Keeps one tenant's billing period, its money totals, its invoices, its per-user spend summaries
 * and its sales ledger records, all stored through JPA. Most totals are set from outside.
 * updateFinalCharges combines them, and post() then copies finalCharges into amountToBeSettled, so
 * the totals must be brought up to date before posting. addSalesLedgerRecord appends a record and
 * gives it a running balance that starts from balanceForwardAmount. The child collections are
 * saved along with the statement, but each child stores its own link back to the statement.
 */
package com.vmops.model.billing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyTemporal;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * The account of a tenant for one billing period: PROVISIONAL while the period runs, POSTED once
 * closed. Its final charges are the balance brought forward plus the period's charges less its
 * credits; payments and credits are its sales ledger records. Renewal charges are the amounts of
 * the renewal invoices not yet posted: they count once posted, as subscription charges. Statements
 * are equal when their uuids are.
 */
@Entity
@Table(name = "account_statements")
public class AccountStatement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * post() moves a statement to POSTED and sets amountToBeSettled; setState changes only the
     * state.
     */
    public enum State {
        PROVISIONAL, POSTED
    }

    /** Orderings of statement lists. */
    public enum OrderBy {
        /**
         * The property string is the name of this entity's billingPeriodStartDate field.
         */
        BILLING_PERIOD_START_DATE("billingPeriodStartDate");

        private final String property;

        OrderBy(String property) {
            this.property = property;
        }

        public String getProperty() {
            return property;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set when the object is built, so equals and hashCode work before the row has an id.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @ManyToOne
    @JoinColumn(nullable = false)
    private Tenant tenant;

    /**
     * New statements start PROVISIONAL until post() or setState changes them.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private State state = State.PROVISIONAL;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date billingPeriodEndDate;

    /** The last ledger record of the previous statement. */
    @ManyToOne
    private SalesLedgerRecord balanceForward;

    /**
     * Starting point of updateFinalCharges and of each running balance in addSalesLedgerRecord.
     * Changing it later does not redo the balances of records already added.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal balanceForwardAmount = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal subscriptionCharges = BigDecimal.ZERO;

    /**
     * Left out of the sum in updateFinalCharges.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal renewalCharges = BigDecimal.ZERO;

    /** Usage charges, and payments and credits cancelled. */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal utilityCharges = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal taxes = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal discounts = BigDecimal.ZERO;

    /**
     * A stored total, changed only through setCredits. It is not worked out from the credit
     * records in the ledger list.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal credits = BigDecimal.ZERO;

    /**
     * Changes only through updateFinalCharges or setFinalCharges.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal finalCharges = BigDecimal.ZERO;

    /** What is left to pay of a posted statement. */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal amountToBeSettled = BigDecimal.ZERO;

    /**
     * A plain flag; neither post() nor any other method here sets it.
     */
    private boolean settled;

    private boolean dueInvoicesPaid;

    /**
     * Keys are stored as dates with no time of day. In memory a HashMap key matches only a Date
     * with the same instant, so callers must key entries the same way each time.
     */
    @ElementCollection
    @CollectionTable(name = "account_statement_daily_spends", joinColumns = @JoinColumn(name = "account_statement_id"))
    @MapKeyColumn(name = "spend_date")
    @MapKeyTemporal(TemporalType.DATE)
    @Column(name = "amount", precision = 19, scale = 4)
    private Map<Date, BigDecimal> dailyAccountSpend = new HashMap<Date, BigDecimal>();

    /**
     * With mappedBy, each summary's own accountStatement field stores the link; cascade ALL saves
     * and deletes summaries along with the statement.
     */
    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("id")
    private List<UserSpendSummary> userSpendSummaries = new ArrayList<UserSpendSummary>();

    /**
     * A LinkedHashSet, so iteration follows the id order the rows were loaded in, then insertion
     * order for invoices added later.
     */
    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("id")
    private Set<Invoice> invoices = new LinkedHashSet<Invoice>();

    /**
     * With orphanRemoval, a record taken out of this list is deleted. Records load ordered by
     * createdAt, then id.
     */
    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL, orphanRemoval = true)
    @javax.persistence.OrderBy("createdAt, id")
    private List<SalesLedgerRecord> salesLedgerRecords = new ArrayList<SalesLedgerRecord>();

    /**
     * No-argument constructor for JPA to build loaded instances.
     */
    protected AccountStatement() {
    }

    /**
     * Totals start at zero and state at PROVISIONAL from the field initializers; no invoices,
     * summaries or records are attached.
     */
    public AccountStatement(Tenant tenant, Date billingPeriodStartDate, Date billingPeriodEndDate) {
        this.tenant = tenant;
        this.billingPeriodStartDate = billingPeriodStartDate;
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public State getState() {
        return state;
    }

    /**
     * Unlike post(), this leaves amountToBeSettled as it was.
     */
    public void setState(State state) {
        this.state = state;
    }

    /** Closes the statement: what it ends with is what is left to pay. */
    public void post() {
        state = State.POSTED;
        // Copies finalCharges as it stands without recomputing it. Posting again overwrites any
        // lower amount left after payments were applied.
        amountToBeSettled = finalCharges;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public SalesLedgerRecord getBalanceForward() {
        return balanceForward;
    }

    public void setBalanceForward(SalesLedgerRecord balanceForward) {
        this.balanceForward = balanceForward;
    }

    public BigDecimal getBalanceForwardAmount() {
        return balanceForwardAmount;
    }

    public void setBalanceForwardAmount(BigDecimal balanceForwardAmount) {
        this.balanceForwardAmount = balanceForwardAmount;
    }

    public BigDecimal getSubscriptionCharges() {
        return subscriptionCharges;
    }

    public void setSubscriptionCharges(BigDecimal subscriptionCharges) {
        this.subscriptionCharges = subscriptionCharges;
    }

    public BigDecimal getRenewalCharges() {
        return renewalCharges;
    }

    public void setRenewalCharges(BigDecimal renewalCharges) {
        this.renewalCharges = renewalCharges;
    }

    public BigDecimal getUtilityCharges() {
        return utilityCharges;
    }

    public void setUtilityCharges(BigDecimal utilityCharges) {
        this.utilityCharges = utilityCharges;
    }

    public BigDecimal getTaxes() {
        return taxes;
    }

    public void setTaxes(BigDecimal taxes) {
        this.taxes = taxes;
    }

    public BigDecimal getDiscounts() {
        return discounts;
    }

    public void setDiscounts(BigDecimal discounts) {
        this.discounts = discounts;
    }

    public BigDecimal getCredits() {
        return credits;
    }

    public void setCredits(BigDecimal credits) {
        this.credits = credits;
    }

    public BigDecimal getFinalCharges() {
        return finalCharges;
    }

    /** Sets the final charges to the balance brought forward plus the charges less the credits. */
    public void updateFinalCharges() {
        // For example, forward 10, subscription 50, utility 20, taxes 5, discounts 8 and credits
        // 30 give 10+50+20+5−8−30 = 47. A total set to null through its setter makes this throw
        // NullPointerException.
        finalCharges = balanceForwardAmount.add(subscriptionCharges).add(utilityCharges).add(taxes)
                .subtract(discounts).subtract(credits);
    }

    public void setFinalCharges(BigDecimal finalCharges) {
        this.finalCharges = finalCharges;
    }

    public BigDecimal getAmountToBeSettled() {
        return amountToBeSettled;
    }

    public void setAmountToBeSettled(BigDecimal amountToBeSettled) {
        this.amountToBeSettled = amountToBeSettled;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public boolean getDueInvoicesPaid() {
        return dueInvoicesPaid;
    }

    public void setDueInvoicesPaid(boolean dueInvoicesPaid) {
        this.dueInvoicesPaid = dueInvoicesPaid;
    }

    /** The account's spend by day of the period. */
    public Map<Date, BigDecimal> getDailyAccountSpend() {
        return dailyAccountSpend;
    }

    public List<UserSpendSummary> getUserSpendSummary() {
        return userSpendSummaries;
    }

    /** The spend summary of the user, or null. */
    public UserSpendSummary getSpendSummaryByUser(User user) {
        // Matches on user ids, so a different instance of the same user still finds its summary.
        // The first match in list order wins.
        for (UserSpendSummary summary : userSpendSummaries) {
            if (summary.getUser().getId().equals(user.getId())) {
                return summary;
            }
        }
        return null;
    }

    /** The user's close-out invoice, unless removed, or null. */
    public Invoice getCloseOutInvoice(User user) {
        for (Invoice invoice : invoices) {
            // Invoices with no user are skipped instead of failing on the id comparison. The first
            // match in set order is returned.
            if (invoice.getType() == Invoice.Type.CloseOut && invoice.getRemoved() == null && invoice.getUser() != null
                    && invoice.getUser().getId().equals(user.getId())) {
                return invoice;
            }
        }
        return null;
    }

    /** Every invoice, removed ones included. */
    public Set<Invoice> getInvoices() {
        return invoices;
    }

    /** The renewal invoices neither posted nor removed. */
    public Set<Invoice> getRenewalInvoices() {
        // A new set on each call, so changing it leaves the statement's invoices as they are.
        Set<Invoice> renewals = new LinkedHashSet<Invoice>();
        for (Invoice invoice : invoices) {
            if (invoice.getType() == Invoice.Type.Renewal && invoice.getState() == Invoice.InvoiceState.Provisional
                    && invoice.getRemoved() == null) {
                renewals.add(invoice);
            }
        }
        return renewals;
    }

    /**
     * Adds to the in-memory set only. Because of mappedBy, the stored link comes from the
     * invoice's own accountStatement field.
     */
    public void addInvoice(Invoice invoice) {
        invoices.add(invoice);
    }

    /** The records in the order they were made, voided ones included. */
    public List<SalesLedgerRecord> getSalesLedgerRecords() {
        return salesLedgerRecords;
    }

    public List<SalesLedgerRecord> getSalesLedgerNonVoidedRecords() {
        // A new list on each call, in the ledger list's order.
        List<SalesLedgerRecord> records = new ArrayList<SalesLedgerRecord>();
        for (SalesLedgerRecord record : salesLedgerRecords) {
            if (!record.isVoided()) {
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Adds the record with its running balance: the balance brought forward plus the debits less
     * the credits of the records not voided, this one included.
     */
    public void addSalesLedgerRecord(SalesLedgerRecord record) {
        // Appended before summing so that its own amount counts, unless it is already voided. A
        // record added twice is listed, and counted, twice.
        salesLedgerRecords.add(record);
        BigDecimal balance = balanceForwardAmount;
        for (SalesLedgerRecord each : getSalesLedgerNonVoidedRecords()) {
            // Only credit records subtract; every other record, cancellation debits included,
            // adds. For example, forward 100, then a debit of 40 gives 140, then a credit of 25
            // gives 115.
            balance = each instanceof SalesLedgerCreditRecord ? balance.subtract(each.getTransactionAmount())
                    : balance.add(each.getTransactionAmount());
        }
        record.setBalanceAmount(balance);
    }

    public List<SalesLedgerCreditRecord> getSalesLedgerCreditRecords() {
        List<SalesLedgerCreditRecord> creditRecords = new ArrayList<SalesLedgerCreditRecord>();
        for (SalesLedgerRecord record : salesLedgerRecords) {
            // Voided credit records are included.
            if (record instanceof SalesLedgerCreditRecord) {
                creditRecords.add((SalesLedgerCreditRecord) record);
            }
        }
        return creditRecords;
    }

    /**
     * The record made last, or null: of records made at the same time the later one in the list; a
     * record not yet written counts as made last.
     */
    public SalesLedgerRecord getLatestSalesLedgerRecord() {
        SalesLedgerRecord latest = null;
        for (SalesLedgerRecord record : salesLedgerRecords) {
            // A record replaces the current latest if no latest has been chosen yet, if it has no
            // createdAt, or if both have times and it is not earlier. For example, times 10:00,
            // 10:00 and 09:00 pick the second record. A latest with no createdAt is kept unless a
            // later record in the list also has none.
            if (latest == null || record.getCreatedAt() == null || latest.getCreatedAt() != null
                    && !record.getCreatedAt().before(latest.getCreatedAt())) {
                latest = record;
            }
        }
        return latest;
    }

    @Override
    public boolean equals(Object other) {
        // Compares uuids only, so a freshly built statement and a loaded copy of the same row are
        // equal; instanceof lets a subclass instance match too.
        return other instanceof AccountStatement && uuid.equals(((AccountStatement) other).getUuid());
    }

    @Override
    public int hashCode() {
        // Matches equals; uuid is never null, because it is set at construction and its column is
        // not nullable.
        return uuid.hashCode();
    }
}
