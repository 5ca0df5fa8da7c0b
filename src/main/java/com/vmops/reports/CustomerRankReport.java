package com.vmops.reports;

import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.context.MessageSource;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;

/**
 * The customers of the month ranked by their spend, highest first.
 */
public class CustomerRankReport extends AbstractMonthlyReport {

    /**
     * t.name breaks ties in spend, so customers of equal spend come in a fixed order and keep
     * their ranks between runs.
     */
    private static final String SQL = "select t.name as name, t.account_id as account_id,"
            + " sum(u.daily_spend) as spend" + USAGE + OF_MONTH
            + " group by t.id, t.name, t.account_id order by spend desc, t.name";

    private static final String TITLE = "ui.reports.customer.rank.title";

    public CustomerRankReport(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        super(parameters, dataSource, config, locale, messageSource);
    }

    /** An object: the currency and the customers, each with its rank. */
    public Report getReport() {
        JSONArray customers = query(SQL);
        for (int i = 0; i < customers.size(); i++) {
            // Ranks follow the query's order from 1; equal spends still get distinct ranks.
            customers.getJSONObject(i).element("rank", i + 1);
        }
        return report(TITLE, withCurrency("customers", customers));
    }

    /** An array of chart points: label the customer, value its spend. */
    public Report getFusionReport() {
        JSONArray points = new JSONArray();
        // This runs the query again, apart from getReport; only name and spend reach the chart.
        for (Object customer : query(SQL)) {
            JSONObject row = (JSONObject) customer;
            points.add(new JSONObject().element("label", row.get("name")).element("value", row.get("spend")));
        }
        return report(TITLE, points);
    }
}
