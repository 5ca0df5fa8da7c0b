/*
 * Stores one gateway transaction for a tenant, with its amount, state and type. The constructor
 * sets those core fields, and the gateway's reference and time are filled in later through
 * setters. Nothing here assigns createdAt, so it holds only what was loaded, or null.
 */
package com.vmops.model.billing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.Tenant;

/**
 * A charge of a tenant's means of payment, as the payment gateway reports it.
 */
@Entity
@Table(name = "payment_transactions")
public class PaymentTransaction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing here limits which state may follow which.
     */
    public enum State {
        IN_PROGRESS, COMPLETED, ERRORED, CANCELLED
    }

    public enum Type {
        CHARGE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(nullable = false)
    private Tenant tenant;

    /**
     * Nullable here, unlike the ledger amounts.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal amount;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private State state;

    @Enumerated(EnumType.STRING)
    private Type type;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;
    /** The gateway's reference of the transaction. */
    private String transactionId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date transactionTime;

    public PaymentTransaction() {
    }

    /**
     * The long becomes a BigDecimal of scale 0, so 25 gives 25, stored at scale 4 as 25.0000.
     * Fractional amounts need setAmount.
     */
    public PaymentTransaction(Tenant tenant, long amount, State state, Type type) {
        this.tenant = tenant;
        this.amount = BigDecimal.valueOf(amount);
        this.state = state;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }
}
