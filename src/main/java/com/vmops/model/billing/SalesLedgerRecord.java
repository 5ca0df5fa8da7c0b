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

import com.vmops.model.Tenant;

/**
 * An entry of an account statement's sales ledger: a credit (payment or credit note) or a debit
 * (an invoice). The kind column tells them apart.
 */
@Entity
@Table(name = "sales_ledger_records")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "kind")
public abstract class SalesLedgerRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * AUTO and MANUAL payments go through the payment gateway; RECORD records a payment made
     * elsewhere; NOTIONAL, SERVICE_CREDIT and ADJUSTMENT are credits; INVOICE is a debit.
     */
    public enum Type {
        AUTO, MANUAL, RECORD, NOTIONAL, SERVICE_CREDIT, ADJUSTMENT, INVOICE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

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

    public void setAccountStatement(AccountStatement accountStatement) {
        this.accountStatement = accountStatement;
    }

    public Tenant getTenant() {
        return accountStatement.getTenant();
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public PaymentTransaction getPaymentTransaction() {
        return paymentTransaction;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
