/*
 * Runs the customer rank report against the test database and checks that both of its outputs come
 * back usable. Each test builds the same parameter map and constructs a CustomerRankReport from it
 * together with the injected data source, configuration and message source. It then asks for one
 * output, checks that its data parses as JSON after JavaScript unescaping, and checks that
 * attributes and title are set. The database is loaded once before the first test and restored
 * after the last.
 */
package reports;

import com.vmops.model.Report;
import com.vmops.portal.config.Configuration;
import com.vmops.reports.CustomerRankReport;
import com.vmops.utils.JSONUtils;

import common.DailyUsageTestsBase;

import java.io.IOException;
import java.util.ArrayList;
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
public class CustomerRankReportTest extends DailyUsageTestsBase {

	public CustomerRankReport customerRankReport;

	@Resource(name = "messageSource")
	protected MessageSource messageSource;

	@Autowired
	private DataSource dataSource;

	@Autowired
	protected Configuration config;

	// Static, so initializeDB runs once per class even though the @BeforeTransaction hook fires
	// before every test; tearDown does not reset it.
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
		// Month and year go in as strings, not numbers.
		parametersCR.put("month", "2");
		parametersCR.put("year", "2013");
		// The symbol is looked up under a key built from the configured default currency code, so
		// a code of USD gives the key currency.symbol.USD; no message arguments and a null locale
		// are passed.
		parametersCR
				.put("defaultCurrency",
						messageSource
								.getMessage(
										"currency.symbol."
												+ config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency),
										null, null));
		// A new report object is built per test, so the public field only ever holds the one from
		// the last test that ran.
		customerRankReport = new CustomerRankReport(parametersCR, dataSource,
				config, Locale.getDefault(), messageSource);
		Report report = customerRankReport.getReport();
		Assert.assertNotNull(report.getData());
		try {
			// Report data is JavaScript-escaped, so it is unescaped before parsing; the main
			// report must be a JSON object, hence HashMap as the target, and any IOException fails
			// the test.
			JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),
					HashMap.class);
		} catch (IOException e) {
			Assert.fail("Exception occured" + e.getMessage());
		}
		Assert.assertNotNull(report.getAttributes());
		Assert.assertNotNull(report.getTitle());
	}
	
	@Test
	public void testGetFusionReport() {
		HashMap<String, Object> parametersCR = new HashMap<String, Object>();
		parametersCR.put("month", "2");
		parametersCR.put("year", "2013");
		parametersCR
				.put("defaultCurrency",
						messageSource
								.getMessage(
										"currency.symbol."
												+ config.getValue(Configuration.Names.com_citrix_cpbm_portal_settings_default_currency),
										null, null));
		customerRankReport = new CustomerRankReport(parametersCR, dataSource,
				config, Locale.getDefault(), messageSource);
		// Same parameters as testGetReport, but the fusion output is requested instead.
		Report report = customerRankReport.getFusionReport();
		Assert.assertNotNull(report.getData());
		try {
			// The fusion data must parse as a JSON array, so ArrayList is the target type here
			// rather than HashMap.
			JSONUtils.fromJSONString(StringEscapeUtils.unescapeJavaScript(report.getData()),
					ArrayList.class);
		} catch (IOException e) {
			Assert.fail("Exception occured" + e.getMessage());
		}
		Assert.assertNotNull(report.getAttributes());
		Assert.assertNotNull(report.getTitle());
	}
	
	// Runs once after both tests to restore the database that setUpDB loaded.
	@AfterClass
	public static void tearDown() throws Exception {
		resetDbBack();
	}

}
