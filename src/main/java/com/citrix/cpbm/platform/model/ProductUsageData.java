/*
 * Holds one product's converted usage for a billing period; the product, usage and period bounds
 * are final and set only by the constructor, while the billing sequence and subscription id can
 * also be changed later through setters.
 */
package com.citrix.cpbm.platform.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Raw usage turned into units of a product, in a billing period of the tenant (its sequence and
 * bounds) and, if the resource has one, a subscription.
 */
public class ProductUsageData {

    private final Long productId;

    /**
     * BigDecimal keeps the amount exact; no scale or rounding is applied here.
     */
    private final BigDecimal usage;

    private Long billingSeq;

    /**
     * Stored as passed, with no copy, so changes to the caller's Date show through the getter.
     */
    private final Date billingPeriodStartDate;

    private final Date billingPeriodEndDate;

    private Long subscriptionId;

    public ProductUsageData(Long productId, BigDecimal usage, Long billingSeq, Date billingPeriodStartDate,
            Date billingPeriodEndDate, Long subscriptionId) {
        this.productId = productId;
        this.usage = usage;
        this.billingSeq = billingSeq;
        this.billingPeriodStartDate = billingPeriodStartDate;
        this.billingPeriodEndDate = billingPeriodEndDate;
        this.subscriptionId = subscriptionId;
    }

    public Long getProductId() {
        return productId;
    }

    public BigDecimal getUsage() {
        return usage;
    }

    public Long getBillingSeq() {
        return billingSeq;
    }

    /**
     * Replaces the constructor's value; nothing checks it against the period dates.
     */
    public void setBillingSeq(Long billingSeq) {
        this.billingSeq = billingSeq;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
