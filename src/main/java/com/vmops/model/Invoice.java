/*
 * Maps an invoice to the invoices table, with its lines in invoice_items loaded in id order and
 * cascaded with every operation on the invoice. A new invoice is Provisional with amount and
 * amountDue at zero and a random UUID. The stored amount, amountDue, state and removal date change
 * only through their setters and are never recomputed here, while getRawAmount and getSubTotal add
 * up the current lines on each call.
 */
package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.billing.AccountStatement;

/**
 * A bill of a tenant's user on an account statement: the close-out of the user's usage in the
 * period, a subscription charge, or the renewal of a subscription for the next period. It stays
 * Provisional until posted; its amount due drops as payments are applied to it. A removed invoice
 * no longer counts on its statement.
 */
@Entity
@Table(name = "invoices")
public class Invoice implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        CloseOut, Renewal, Subscription
    }

    public enum InvoiceState {
        Provisional, Posted
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Every instance draws a fresh random UUID, including those JPA builds to load a row; with
     * field access the stored value then replaces it.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    /**
     * The column is non-null and the no-argument constructor leaves tenant null, so setTenant must
     * be called before such an invoice is flushed.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    private Tenant tenant;

    @ManyToOne
    private User user;

    @ManyToOne
    private AccountStatement accountStatement;

    /** The subscription a Renewal invoice renews. */
    @ManyToOne
    private Subscription subscription;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Type type;

    /**
     * Each invoice starts Provisional; setState accepts any value, whatever the current state.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private InvoiceState state = InvoiceState.Provisional;

    /**
     * Starts at zero to satisfy the non-null column and is not derived from the lines, so it can
     * differ from their total until a caller sets it.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal amount = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal amountDue = BigDecimal.ZERO;

    private String invoiceHandle;

    @Temporal(TemporalType.TIMESTAMP)
    private Date serviceStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date serviceEndDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Calendar generatedOn;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    /**
     * Null while the invoice counts; setting a date marks it removed while its row stays.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date removed;

    /**
     * InvoiceItem's invoice field owns this link, so a line is saved with this invoice only
     * through that field, as the InvoiceItem constructor sets it.
     */
    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL)
    @javax.persistence.OrderBy("id")
    private List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();

    public Invoice() {
    }

    public Invoice(Tenant tenant, User user, AccountStatement accountStatement, Date serviceStartDate,
            Date serviceEndDate, Type type, String invoiceHandle) {
        this.tenant = tenant;
        this.user = user;
        this.accountStatement = accountStatement;
        this.serviceStartDate = serviceStartDate;
        this.serviceEndDate = serviceEndDate;
        this.type = type;
        this.invoiceHandle = invoiceHandle;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public void setAccountStatement(AccountStatement accountStatement) {
        this.accountStatement = accountStatement;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public InvoiceState getState() {
        return state;
    }

    public void setState(InvoiceState state) {
        this.state = state;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** What the charge lines add up to. */
    public BigDecimal getRawAmount() {
        // Counts CHARGE lines only: for lines of 100 CHARGE, -10 DISCOUNT and 9 TAX it returns
        // 100.
        return sum(EnumSet.of(InvoiceItem.ChargeType.CHARGE));
    }

    /** The raw amount less the discount: what the tax is worked out on. */
    public BigDecimal getSubTotal() {
        // With the same lines this gives 100 + (-10) = 90; TAX lines are left out.
        return sum(EnumSet.of(InvoiceItem.ChargeType.CHARGE, InvoiceItem.ChargeType.DISCOUNT));
    }

    /**
     * Walks the list on each call, so the result tracks the lines as they stand; an empty list
     * gives zero, a line with a null charge type is never counted, and a counted line with a null
     * amount makes add throw NullPointerException.
     */
    private BigDecimal sum(Set<InvoiceItem.ChargeType> chargeTypes) {
        BigDecimal sum = BigDecimal.ZERO;
        for (InvoiceItem item : invoiceItems) {
            if (chargeTypes.contains(item.getChargeType())) {
                sum = sum.add(item.getAmount());
            }
        }
        return sum;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    /**
     * Stores the value as given; nothing here holds it between zero and amount.
     */
    public void setAmountDue(BigDecimal amountDue) {
        this.amountDue = amountDue;
    }

    public String getInvoiceHandle() {
        return invoiceHandle;
    }

    public void setInvoiceHandle(String invoiceHandle) {
        this.invoiceHandle = invoiceHandle;
    }

    public void setServiceStartDate(Date serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    public Date getServiceEndDate() {
        return serviceEndDate;
    }

    public void setServiceEndDate(Date serviceEndDate) {
        this.serviceEndDate = serviceEndDate;
    }

    public void setGeneratedOn(Calendar generatedOn) {
        this.generatedOn = generatedOn;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    /**
     * Returns the mapped list itself, so changes to it change what getRawAmount and getSubTotal
     * return.
     */
    public List<InvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    /**
     * Replaces the list whole; the lines' own invoice fields are left as they were.
     */
    public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }
}
