/*
 * Pairs a billing period's start and end dates. Both are fixed by the constructor and only read
 * afterwards; the Date objects are kept and handed back as given, with no check for null or order.
 */
package com.vmops.usage.model;

import java.util.Date;

/**
 * The first and the last moment of a billing period.
 */
public class BillingPeriodDates {

    private final Date billingPeriodStartDate;

    private final Date billingPeriodEndDate;

    public BillingPeriodDates(Date billingPeriodStartDate, Date billingPeriodEndDate) {
        this.billingPeriodStartDate = billingPeriodStartDate;
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }
}
