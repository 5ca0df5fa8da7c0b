/*
 * Builds the monthly product usage report: one row per product with its usage and spend summed
 * over the month, counting only tenants billed in the default currency, ordered by product name
 * and placed under the key "products" beside the currency.
 */
package com.vmops.reports;

import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.MessageSource;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;

/**
 * The usage and spend of every product used in the month.
 */
public class MonthlyProductUsage extends AbstractMonthlyReport {

    /**
     * Grouping by p.id as well as p.name keeps two products that share a name in separate rows.
     */
    private static final String SQL = "select p.name as product, sum(u.daily_usage) as usage,"
            + " sum(u.daily_spend) as spend" + USAGE
            + " join products p on p.id = u.product_id" + OF_MONTH
            + " group by p.id, p.name order by p.name";

    public MonthlyProductUsage(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        super(parameters, dataSource, config, locale, messageSource);
    }

    /** An object: the currency and the products. */
    public Report getReport() {
        return report("ui.reports.monthly.product.usage.title", withCurrency("products", query(SQL)));
    }
}
