package com.vmops.reports;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.utils.DateUtils;

/**
 * The plumbing of the monthly reports over the daily usage rows: the month of the parameters
 * "month" and "year", the customers billed in the portal's default currency (so that their spends
 * add up), the rows of the report's query and the Report that shows them. The parameter
 * "defaultCurrency" is the symbol the data names its amounts in.
 */
public abstract class AbstractMonthlyReport {

    /** The usage rows with their tenants (t) and the tenants' currencies. */
    protected static final String USAGE = " from user_daily_usages u"
            + " join tenants t on t.id = u.tenant_id join currency_values c on c.id = t.currency_id";

    /** Keeps the usage rows of the month whose tenant is billed in the default currency. */
    protected static final String OF_MONTH = " where u.usage_date >= :start and u.usage_date < :end"
            + " and c.currency_code = :currency";

    private final Map<String, Object> parameters;

    private final NamedParameterJdbcTemplate jdbcTemplate;

    private final Configuration config;

    private final Locale locale;

    private final MessageSource messageSource;

    private final int month;

    private final String year;

    protected AbstractMonthlyReport(Map<String, Object> parameters, DataSource dataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        this.parameters = parameters;
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.config = config;
        this.locale = locale;
        this.messageSource = messageSource;
        // The month is 1-based, so 1 is January; a missing or non-numeric parameter fails here,
        // when the report is built.
        this.month = Integer.parseInt(parameters.get("month").toString().trim());
        // The year stays text: the title shows it as given, and it is parsed only when the query
        // runs.
        this.year = parameters.get("year").toString().trim();
    }

    /** The rows of the query, columns named by their lower-case labels, in the query's order. */
    protected JSONArray query(String sql) {
        Calendar start = Calendar.getInstance();
        // clear() drops today's time of day, so the start is midnight on the first of the month,
        // not the current moment.
        start.clear();
        // Calendar months are 0-based, so month 3 becomes index 2, March.
        start.set(Integer.parseInt(year), month - 1, 1);
        // The end is exclusive (OF_MONTH uses <), the first of the next month, so rows of the last
        // day all count.
        Date end = DateUtils.addMonths(start.getTime(), 1);
        MapSqlParameterSource values = new MapSqlParameterSource("start", start.getTime()).addValue("end", end)
                .addValue("currency", config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, values);
        JSONArray result = new JSONArray();
        for (Map<String, Object> row : rows) {
            JSONObject item = new JSONObject();
            for (Map.Entry<String, Object> column : row.entrySet()) {
                // Lower-casing in a fixed locale keeps "ACCOUNT_ID" as "account_id" under any
                // default locale, even when the database upper-cases labels.
                item.element(column.getKey().toLowerCase(Locale.ENGLISH), column.getValue());
            }
            result.add(item);
        }
        return result;
    }

    /** The data as an object: the currency symbol and the rows under the key. */
    protected JSONObject withCurrency(String key, JSONArray rows) {
        return new JSONObject().element("currency", parameters.get("defaultCurrency")).element(key, rows);
    }

    /** The report of the data, titled by the message of the key with the month's name and the year. */
    protected Report report(String titleKey, JSON data) {
        // getMonths() is 0-based as well, so month 1 gives getMonths()[0], January.
        String monthName = DateFormatSymbols.getInstance(locale).getMonths()[month - 1];
        String title = messageSource.getMessage(titleKey, new Object[] { monthName, year }, locale);
        // The JSON is escaped for a JavaScript string literal, so quotes and backslashes in names
        // come out escaped.
        return new Report(title, parameters, StringEscapeUtils.escapeJavaScript(data.toString()));
    }
}
