/*
 * Maps one row of the user_daily_usages table through JPA. It has only the implicit no-argument
 * constructor, so each field is filled through its setter. Usage and free-unit amounts start null,
 * the two spends start at zero and the rated flag starts at 0 until something sets them.
 * getPeriodKey lets callers group a period's rows to keep running totals.
 */
package com.vmops.usage.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The units of a product a user of a tenant used on one day, under a subscription or none, with
 * their running total over the billing period, the units free of charge in the period (-1:
 * unlimited) and, once rated, what they cost. The ids are plain values, not references: usage
 * stays as it was recorded.
 */
@Entity
@Table(name = "user_daily_usages")
public class UserDailyUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database fills the id from an identity column on insert, so it is null on a new object
     * until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private Long userId;

    private Long productId;

    private Long subscriptionId;

    /**
     * Numbers the billing period; it is the only period field in getPeriodKey, so rows with the
     * same sequence share a total whatever their start and end dates.
     */
    private Long billingPeriodSequence;

    /**
     * Stored as a full timestamp, so the time of day is kept, not only the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date billingPeriodEndDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date usageDate;

    /** 1 once the spends are worked out, 0 before. */
    private Integer rated = 0;

    /**
     * Amounts keep four decimal places and up to fifteen digits before the point.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal dailyUsage;

    @Column(precision = 19, scale = 4)
    private BigDecimal billingPeriodUsage;

    /**
     * The spends start at zero rather than null, so a row not yet rated reads as costing nothing
     * and can be summed without a null check.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal dailySpend = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4)
    private BigDecimal billingPeriodSpend = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4)
    private BigDecimal freeUsage;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public Long getBillingPeriodSequence() {
        return billingPeriodSequence;
    }

    public void setBillingPeriodSequence(Long billingPeriodSequence) {
        this.billingPeriodSequence = billingPeriodSequence;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
        this.billingPeriodStartDate = billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    public Date getUsageDate() {
        return usageDate;
    }

    public void setUsageDate(Date usageDate) {
        this.usageDate = usageDate;
    }

    public Integer getRated() {
        return rated;
    }

    public void setRated(Integer rated) {
        this.rated = rated;
    }

    public BigDecimal getDailyUsage() {
        return dailyUsage;
    }

    public void setDailyUsage(BigDecimal dailyUsage) {
        this.dailyUsage = dailyUsage;
    }

    public BigDecimal getBillingPeriodUsage() {
        return billingPeriodUsage;
    }

    public void setBillingPeriodUsage(BigDecimal billingPeriodUsage) {
        this.billingPeriodUsage = billingPeriodUsage;
    }

    public BigDecimal getDailySpend() {
        return dailySpend;
    }

    public void setDailySpend(BigDecimal dailySpend) {
        this.dailySpend = dailySpend;
    }

    public BigDecimal getBillingPeriodSpend() {
        return billingPeriodSpend;
    }

    public void setBillingPeriodSpend(BigDecimal billingPeriodSpend) {
        this.billingPeriodSpend = billingPeriodSpend;
    }

    public BigDecimal getFreeUsage() {
        return freeUsage;
    }

    public void setFreeUsage(BigDecimal freeUsage) {
        this.freeUsage = freeUsage;
    }

    /**
     * The row's place in a running total: rows of the same tenant, user, product, subscription
     * and billing period have equal keys.
     */
    public List<Long> getPeriodKey() {
        // Builds a new list on each call from the field values at that moment. A null subscription
        // id is kept, so rows with no subscription all match each other. Example: rows for tenant
        // 1, user 2, product 3, no subscription and period 4, taken on two days, both give [1, 2,
        // 3, null, 4] and so are equal keys in a map.
        return Arrays.asList(tenantId, userId, productId, subscriptionId, billingPeriodSequence);
    }
}
