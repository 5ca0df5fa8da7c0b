/*
 * Checks that the monthly product usage report returns data that parses as a JSON object, along
 * with non-null attributes and title. The test builds month, year and default currency symbol
 * parameters and passes them with the injected data source, configuration and message source to
 * MonthlyProductUsage before calling getReport. The database is loaded on the first setUpDB call
 * and reset after the class.
 */
package reports;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.reports.MonthlyProductUsage;
import com.vmops.utils.JSONUtils;

import common.DailyUsageTestsBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.transaction.BeforeTransaction;

@ContextConfiguration(inheritLocations = true, locations = { "classpath:/applicationContext-testmail.xml",
        "classpath:/applicationContext-mock.xml" })
public class MonthyProductUsageReportTest extends DailyUsageTestsBase {

    public MonthlyProductUsage monthlyProductUsage;

    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    @Autowired
    private DataSource dataSource;

    @Autowired
    protected Configuration config;

    // Static flag that limits initializeDB to the first transaction of this test class.
    private static boolean isInitialized = false;

    /** Setup method called once. */
    @Override
    @BeforeTransaction
    public final void setUpDB() throws Exception {
        if (!isInitialized) {
            initializeDB(null);
            isInitialized = true;
        }
    }

    @Test
    public void testGetReport() {
        HashMap<String, Object> parametersCR = new HashMap<String, Object>();
        parametersCR.put("month", "2");
        parametersCR.put("year", "2013");
        // The currency symbol comes from the message source under currency.symbol. followed by the
        // configured default currency code, e.g. currency.symbol.USD.
        parametersCR
        .put("defaultCurrency",
                messageSource
                .getMessage(
                        "currency.symbol."
                        + config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency),
                        null, null));
        monthlyProductUsage = new MonthlyProductUsage(parametersCR, dataSource,
                config, Locale.getDefault(), messageSource);
        Report report = monthlyProductUsage.getReport();
        Assert.assertNotNull(report.getData());
        try {
            // Unescaping comes first because the report data is JavaScript-escaped; the result
            // must deserialize into a HashMap or the test fails.
            JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),
                    HashMap.class);
        } catch (IOException e) {
            Assert.fail("Exception occured" + e.getMessage());
        }
        Assert.assertNotNull(report.getAttributes());
        Assert.assertNotNull(report.getTitle());
    }

    // Puts the database back after the class's tests finish.
    @AfterClass
    public static void tearDown() throws Exception {
        resetDbBack();
    }
}
