package com.vmops.model.billing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;

/**
 * An entry of an account statement's sales ledger: a credit (payment or credit note) or a debit
 * (an invoice, or the cancellation of a payment or credit). The kind column tells them apart. A
 * record is voided, not deleted, when it is reissued with a new running balance.
 */
@Entity
@Table(name = "sales_ledger_records")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "kind")
public abstract class SalesLedgerRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * AUTO and MANUAL payments go through the payment gateway; RECORD records a payment made
     * elsewhere; NOTIONAL, SERVICE_CREDIT and ADJUSTMENT are credits; INVOICE and CANCELLATION (of
     * a payment or credit) are debits.
     */
    public enum Type {
        /**
         * Stored by constant name, so renaming a constant breaks rows already written.
         */
        AUTO, MANUAL, RECORD, NOTIONAL, SERVICE_CREDIT, ADJUSTMENT, INVOICE, CANCELLATION
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A fresh uuid per object, so a reissued copy never shares the uuid of the record it replaces.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @ManyToOne
    @JoinColumn(nullable = false)
    private AccountStatement accountStatement;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Type type;

    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal transactionAmount;

    private String memo;

    @ManyToOne
    private PaymentTransaction paymentTransaction;

    /** The statement's balance once this record was made. */
    @Column(precision = 19, scale = 4)
    private BigDecimal balanceAmount;

    /**
     * A voided record stays on its statement's list but is left out of every running balance.
     */
    private boolean voided;

    /** The payment or credit this record cancels. */
    @ManyToOne
    @JoinColumn(name = "cancellation_reference_id")
    private SalesLedgerRecord cancellationReferenceId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    protected SalesLedgerRecord() {
    }

    protected SalesLedgerRecord(AccountStatement accountStatement, Type type, BigDecimal transactionAmount,
            String memo, PaymentTransaction paymentTransaction) {
        this.accountStatement = accountStatement;
        this.type = type;
        this.transactionAmount = transactionAmount;
        this.memo = memo;
        this.paymentTransaction = paymentTransaction;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public void setAccountStatement(AccountStatement accountStatement) {
        this.accountStatement = accountStatement;
    }

    public Tenant getTenant() {
        // The statement column is not null, so a stored record always has a tenant here.
        return accountStatement.getTenant();
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public String getMemo() {
        return memo;
    }

    public PaymentTransaction getPaymentTransaction() {
        return paymentTransaction;
    }

    /** The invoice a debit charges; null for other records. */
    public Invoice getInvoice() {
        return null;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    /**
     * Package-private so that only the statement's running-balance step sets it.
     */
    void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public SalesLedgerRecord getCancellationReferenceId() {
        return cancellationReferenceId;
    }

    void setCancellationReferenceId(SalesLedgerRecord cancellationReferenceId) {
        this.cancellationReferenceId = cancellationReferenceId;
    }

    /** A copy of the record, not yet on its statement's list, to take the place of this one once voided. */
    public abstract SalesLedgerRecord reissue();

    public Date getCreatedAt() {
        return createdAt;
    }
}
