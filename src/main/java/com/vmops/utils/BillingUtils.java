package com.vmops.utils;

import java.util.Calendar;
import java.util.Date;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.usage.model.BillingPeriodDates;

/**
 * Billing periods as configured: billingPeriod.type 1 is a fixed number of days
 * (billingPeriod.config); 2 is a month from a day of the month (billingPeriod.config); 3 is a month
 * from the day of the month the tenant was created. Days of the month are capped at 28.
 */
public final class BillingUtils {

    private static final int FIXED_DAYS = 1;

    private static final int DAY_OF_MONTH = 2;

    private static final int MAX_DAY_OF_MONTH = 28;

    private BillingUtils() {
    }

    /**
     * The period that holds the day the tenant was created: from that day for a fixed number of
     * days, otherwise from the last time before it that the period's day of the month came round.
     */
    public static BillingPeriodDates getFirstBillingPeriod(Tenant tenant, Configuration config) {
        // Both ends of the period are whole days, starting at midnight of the day the tenant was
        // created.
        Calendar start = Calendar.getInstance();
        start.setTime(tenant.getCreatedAt());
        DateUtils.truncate(start);
        Calendar end = (Calendar) start.clone();
        int type = config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type);
        if (type == FIXED_DAYS) {
            // Both ends count, hence the minus one: 30 days from the 1st end on the 30th.
            end.add(Calendar.DAY_OF_MONTH, config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_config) - 1);
        } else {
            int day = start.get(Calendar.DAY_OF_MONTH);
            if (type == DAY_OF_MONTH) {
                day = config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_config);
            }
            // Capping at 28 keeps the day present in every month, so the set(DAY_OF_MONTH) below
            // never spills into the next month.
            day = Math.min(day, MAX_DAY_OF_MONTH);
            // A creation day before the period's day belongs to the period that began last month:
            // created on the 10th with day 15 gives a start on the 15th of the month before.
            if (start.get(Calendar.DAY_OF_MONTH) < day) {
                start.add(Calendar.MONTH, -1);
            }
            start.set(Calendar.DAY_OF_MONTH, day);
            end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
        }
        // The end is the last millisecond of its day, so any time on that day falls inside the
        // period.
        return new BillingPeriodDates(start.getTime(), DateUtils.setMaxTime(end).getTime());
    }

    /** The period that starts the day after the statement ends. */
    public static BillingPeriodDates getNextBillingPeriodDates(Tenant tenant, AccountStatement statement,
            Configuration config) {
        return getNextBillingPeriodDates(tenant, statement.getBillingPeriodEndDate(), config);
    }

    /** The period that starts the day after the one that ends on the date. */
    public static BillingPeriodDates getNextBillingPeriodDates(Tenant tenant, Date periodEnd, Configuration config) {
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtils.addOneDay(periodEnd));
        DateUtils.truncate(start);
        Calendar end = (Calendar) start.clone();
        int type = config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_type);
        if (type == FIXED_DAYS) {
            end.add(Calendar.DAY_OF_MONTH, config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_config) - 1);
        } else {
            int day;
            if (type == DAY_OF_MONTH) {
                day = config.getIntValue(Names.com_citrix_cpbm_portal_billing_billingPeriod_config);
            } else {
                // The creation day is read uncapped here; the cap to 28 is applied in the loop
                // condition.
                Calendar created = Calendar.getInstance();
                created.setTime(tenant.getCreatedAt());
                day = created.get(Calendar.DAY_OF_MONTH);
            }
            // The period ends the day before the next time the day of the month comes round.
            end.add(Calendar.DAY_OF_MONTH, 1);
            // Adding one day first means a start already on the target day runs a full month: with
            // day 15 and a start of 15 March, the loop stops on 15 April and the period ends 14
            // April.
            while (end.get(Calendar.DAY_OF_MONTH) != Math.min(day, MAX_DAY_OF_MONTH)) {
                end.add(Calendar.DAY_OF_MONTH, 1);
            }
            end.add(Calendar.DAY_OF_MONTH, -1);
        }
        return new BillingPeriodDates(start.getTime(), DateUtils.setMaxTime(end).getTime());
    }
}
