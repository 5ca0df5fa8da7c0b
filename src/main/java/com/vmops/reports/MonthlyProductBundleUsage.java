package com.vmops.reports;

import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.MessageSource;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;

/**
 * The usage and spend of the month under the subscriptions to each product bundle, per product,
 * with the number of subscriptions that used it.
 */
public class MonthlyProductBundleUsage extends AbstractMonthlyReport {

    /**
     * count(distinct s.id) counts each subscription once over its many daily rows. Grouping by ids
     * keeps bundles or products of the same name apart. The inner joins leave out usage rows
     * without a subscription.
     */
    private static final String SQL = "select b.name as bundle, p.name as product,"
            + " count(distinct s.id) as subscriptions, sum(u.daily_usage) as usage, sum(u.daily_spend) as spend"
            + USAGE + " join subscriptions s on s.id = u.subscription_id"
            + " join product_bundles b on b.id = s.product_bundle_id join products p on p.id = u.product_id"
            + OF_MONTH + " group by b.id, b.name, p.id, p.name order by b.name, p.name";

    public MonthlyProductBundleUsage(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        super(parameters, dataSource, config, locale, messageSource);
    }

    /** An object: the currency and one row per bundle and product. */
    public Report getReport() {
        return report("ui.reports.monthly.product.bundle.usage.title", withCurrency("bundles", query(SQL)));
    }
}
