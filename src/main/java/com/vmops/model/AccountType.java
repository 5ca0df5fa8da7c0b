package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

/**
 * An account type: the registration and billing rules its accounts share, and their credit limits
 * per currency.
 */
@Entity
@Table(name = "account_types")
public class AccountType implements Serializable, ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    /** Name of the account type for on-demand use billed after the period. */
    public static final String ON_DEMAND_POSTPAID = "ON_DEMAND_POSTPAID";

    /**
     * IDENTITY: the database assigns the id on insert, so it is null until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Each type name occurs once, so a name such as ON_DEMAND_POSTPAID names exactly one type.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * Boxed, so it may be null; callers of getMaxUsers must allow for that.
     */
    private Integer maxUsers;

    /** The type given to accounts that register themselves. */
    private boolean defaultRegistration;

    /** Whether a new account pays a deposit before it is activated. */
    private boolean depositRequired;

    /** Whether the payment run charges the accounts' posted statements through the payment gateway. */
    @Column(columnDefinition = "boolean default false")
    private boolean autoPayRequired;

    /** Whether the accounts' statements are settled without payment (internal accounts). */
    @Column(columnDefinition = "boolean default false")
    private boolean notionalBilling;

    /** The credit limits of the type's accounts, one per currency. */
    @ElementCollection
    @CollectionTable(name = "account_type_credit_exposures", joinColumns = @JoinColumn(name = "account_type_id"))
    private List<AccountTypeCreditExposure> accountTypeCreditExposureList = new ArrayList<AccountTypeCreditExposure>();

    public Long getId() {
        return id;
    }

    public Integer getMaxUsers() {
        return maxUsers;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    public void setDepositRequired(boolean depositRequired) {
        this.depositRequired = depositRequired;
    }

    /**
     * The column defaults to false, so a row inserted without a value reads as false.
     */
    public boolean isAutoPayRequired() {
        return autoPayRequired;
    }

    public void setAutoPayRequired(boolean autoPayRequired) {
        this.autoPayRequired = autoPayRequired;
    }

    public boolean isNotionalBilling() {
        return notionalBilling;
    }

    public void setNotionalBilling(boolean notionalBilling) {
        this.notionalBilling = notionalBilling;
    }
}
