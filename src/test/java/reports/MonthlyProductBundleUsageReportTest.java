/*
 * Checks that the monthly product bundle usage report produces parseable data, attributes and a
 * title for a fixed month and year. The single test fills a parameter map with month, year and a
 * currency symbol, hands it to MonthlyProductBundleUsage with the injected data source,
 * configuration and message source, and inspects the resulting Report. Test data is loaded on the
 * first setUpDB call and restored once the class finishes.
 */
package reports;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.reports.MonthlyProductBundleUsage;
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
public class MonthlyProductBundleUsageReportTest extends
        DailyUsageTestsBase {

    public MonthlyProductBundleUsage monthlyProductBundleUsage;

    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    @Autowired
    private DataSource dataSource;

    @Autowired
    protected Configuration config;
    
    // Kept static so the database load happens only on the first setUpDB call for this class, not
    // before each transaction.
    private static boolean isInitialized = false;

    /** Setup method called once. */
    @Override
    @BeforeTransaction
    public final void setUpDB() throws Exception {
        if(!isInitialized){
            initializeDB(null);
            isInitialized = true;
        }
    }

    @Test
    public void testGetReport() {
        HashMap<String, Object> parametersCR = new HashMap<String, Object>();
        parametersCR.put("month", "2");
        parametersCR.put("year", "2013");
        // Builds the message key from the configured default currency code (USD gives
        // currency.symbol.USD) and resolves it with no arguments and a null locale.
        parametersCR
                .put("defaultCurrency",
                        messageSource
                                .getMessage(
                                        "currency.symbol."
                                                + config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency),
                                        null, null));
        monthlyProductBundleUsage = new MonthlyProductBundleUsage(parametersCR, dataSource,
        		config, Locale.getDefault(), messageSource);
        // getReport does the querying; the assertions below only check the shape of what it
        // returns, not its figures.
        Report report = monthlyProductBundleUsage.getReport();
        Assert.assertNotNull(report.getData());
        try {
            // The data must be a JSON object once JavaScript escapes are removed; a parse failure
            // is turned into a test failure carrying the exception message.
            JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),
                    HashMap.class);
        } catch (IOException e) {
            Assert.fail("Exception occured" + e.getMessage());
        }
        Assert.assertNotNull(report.getAttributes());
        Assert.assertNotNull(report.getTitle());
    }
    
    // Restores the database after all tests in the class have run.
    @AfterClass
    public static void tearDown() throws Exception {
    	resetDbBack();
    }
}
