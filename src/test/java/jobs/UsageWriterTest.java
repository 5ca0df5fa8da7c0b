/*
 * Checks how raw usage records are written into daily usage rows for tenant 28 and user 26. Each
 * test builds records with createUsageData, runs them through the mediation strategy into
 * productUsageDataList, calls executeWriter, and then asserts on the latest daily row or on all
 * rows. Tests that write twice pass true to the first executeWriter call and false to the second.
 * Between the two calls some tests change the mediated records' billing sequence or subscription.
 * The shared usageDataList is cleared before each test, and the database is set up once per class.
 */
package jobs;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.service.billing.BillingService;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.transaction.BeforeTransaction;

public class UsageWriterTest extends DailyUsageTestsBase {

	private static Long TEST_TENANT_ID = 28l;
	private static Long TEST_USER_ID = 26l;

	/**
	 * Static so the database is initialised once per class, even though JUnit creates a new
	 * instance for each test.
	 */
	private static Boolean isInitialized = false;

	@Autowired
	private BillingService billingService;

	@BeforeTransaction
	public final void setUpDB() throws Exception {
		if (!isInitialized) {
			initializeDB(null);
			isInitialized = true;
		}

		// Clearing here, outside the once-only guard, keeps records added by one test from being
		// mediated again in the next.
		usageDataList.clear();

	}

	@Test
	public void testSameDaySameProduct() {
		// Two records of the same type on the same day. The test expects them to end up in one row
		// with period usage 250, which is half of the raw total of 500. Other tests likewise
		// expect 150 from a raw 300.
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());
		UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200.0);
		ud2.setEndDate(new Date());
		ud2.setReferenceId("2");
		
		usageDataList.add(ud1);
		usageDataList.add(ud2);
		
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		
		executeWriter(true);
		
		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID,
				TEST_USER_ID);
		Assert.assertEquals(Double.valueOf(250), Double
				.valueOf(udu.getBillingPeriodUsage().doubleValue()));
	}

	@Test
	public void testSameDayDiffProduct() {
		// Two types on the same day must give exactly two rows. The loop tells them apart by
		// product id: product 3 expects 150 from a raw 300, and product 16 expects -200 from a raw
		// 200.
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());
		UsageData ud2 = createUsageData("RUNNING_VM", 200.0);
		ud2.setEndDate(new Date());
		ud2.setReferenceId("2");

		usageDataList.add(ud1);
		usageDataList.add(ud2);

		productUsageDataList = mediationStrategy.mediate(usageDataList);

		executeWriter(true);
		
		List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
		Assert.assertEquals(2, uduList.size());
		for (UserDailyUsage udu : uduList) {
			if (udu.getProductId().equals(3L)) {
				Assert.assertEquals(Double.valueOf(150), Double
						.valueOf(udu.getDailyUsage().doubleValue()));
				Assert.assertEquals(Double.valueOf(150), Double
						.valueOf(udu.getBillingPeriodUsage().doubleValue()));
			} else if (udu.getProductId().equals(16l)) {
				Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu
						.getDailyUsage().doubleValue()));
				Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu
						.getBillingPeriodUsage().doubleValue()));
			}
		}
		
	}

	@Test
	public void testDiffDayDiffProductSameBillingPeriod() {
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());

		UsageData ud2 = createUsageData("RUNNING_VM", 200.0);
		ud2.setEndDate(DateUtils.addOneDay(new Date()));
		ud2.setReferenceId("2");

		usageDataList.add(ud1);
		productUsageDataList = mediationStrategy.mediate(usageDataList);

		executeWriter(true);

		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID,
				TEST_USER_ID);

		Assert.assertEquals(Double.valueOf(150),
				Double.valueOf(udu.getDailyUsage().doubleValue()));


		// The second batch holds only the next day's record, which is written with
		// executeWriter(false).
		usageDataList.clear();
		usageDataList.add(ud2);
		
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		executeWriter(false);

		udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		// The latest row belongs to the other product, so its period usage is only its own -200
		// and is not added to the first product's 150.
		Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getDailyUsage().doubleValue()));
		Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));

		// check all daily usage records
		List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
		Assert.assertEquals(2, uduList.size());
		UserDailyUsage udu1 = uduList.get(0);
		UserDailyUsage udu2 = uduList.get(1);
		// Both rows share one billing sequence but carry different products, so product alone
		// keeps them apart here.
		Assert.assertEquals(udu1.getBillingPeriodSequence(),
				udu2.getBillingPeriodSequence());
		Assert.assertFalse(udu1.getProductId().equals(udu2.getProductId()));
	}

	@Test
	public void testDifferentDaySameBillingPeriodSameProduct() {
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());
		
		UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200.0);
		ud2.setEndDate(DateUtils.addOneDay(new Date()));
		ud2.setReferenceId("2");
		
		usageDataList.add(ud1);
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		
		executeWriter(true);

		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		Assert.assertEquals(Double.valueOf(150),
				Double.valueOf(udu.getDailyUsage().doubleValue()));

		
    	usageDataList.clear();
    	usageDataList.add(ud2);
		productUsageDataList = mediationStrategy.mediate(usageDataList);

		
		executeWriter(false);
		
				
		udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		// The same product on the next day accumulates. Daily usage is 100 from a raw 200, and
		// period usage is 150 + 100 = 250.
		Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu.getDailyUsage().doubleValue()));
		Assert.assertEquals(Double.valueOf(250), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
		
		// check all daily usage records
		List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
		Assert.assertEquals(2, uduList.size());
		UserDailyUsage udu1 = uduList.get(0);
		UserDailyUsage udu2 = uduList.get(1);
		Assert.assertEquals(udu1.getBillingPeriodSequence(),
				udu2.getBillingPeriodSequence());
		Assert.assertEquals(udu1.getProductId(),
				udu2.getProductId());
		
	}

	@Test
	public void testDiffBillingPeriodSameProduct() {
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());

		UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200.0);
		// The end date is moved 1000 months ahead, and the billing sequence is set to 999 below,
		// which places this record in another billing period.
		ud2.setEndDate(DateUtils.addMonths(new Date(), 1000));
		ud2.setReferenceId("2");

		usageDataList.add(ud1);
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		
		executeWriter(true);

		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID,
				TEST_USER_ID);

		Assert.assertEquals(Double.valueOf(150),
				Double.valueOf(udu.getDailyUsage().doubleValue()));

		usageDataList.clear();
		usageDataList.add(ud2);
		
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		// productUsageDataList is looked up by the raw UsageData, so get(ud2) yields that record's
		// mediated entries. Each entry is moved to sequence 999.
		for (ProductUsageData pud : productUsageDataList.get(ud2)) {
			pud.setBillingSeq(999l);
		}
		
		executeWriter(false);
		
		udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		// In the new period usage starts again, so period usage is 100 rather than 150 + 100.
		Assert.assertEquals(Double.valueOf(100),
				Double.valueOf(udu.getDailyUsage().doubleValue()));
		Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu
				.getBillingPeriodUsage().doubleValue()));

		
		// check all daily usage records
		List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
		Assert.assertEquals(2, uduList.size());
		UserDailyUsage udu1 = uduList.get(0);
		UserDailyUsage udu2 = uduList.get(1);
		
		// The two rows fall in different billing periods.
		Assert.assertFalse(udu1.getBillingPeriodSequence().equals(udu2.getBillingPeriodSequence()));
		Assert.assertEquals(udu1.getProductId(), udu2.getProductId());
	}

	@Test
	public void testDiffBillingPeriodDiffProduct() {
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());
		
		UsageData ud2 = createUsageData("RUNNING_VM", 200.0);
		ud2.setEndDate(DateUtils.addMonths(new Date(), 1000));
		ud2.setReferenceId("2");

    	usageDataList.add(ud1);
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		
		executeWriter(true);
		
		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		Assert.assertEquals(Double.valueOf(150), Double.valueOf(udu.getDailyUsage().doubleValue()));
		
    	usageDataList.clear();
    	usageDataList.add(ud2);
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		for (ProductUsageData pud : productUsageDataList.get(ud2)) {
			pud.setBillingSeq(999l);
		}

		executeWriter(false);
		
		udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		// A different product in a different period, so the latest row holds only its own -200.
		Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getDailyUsage().doubleValue()));
		Assert.assertEquals(Double.valueOf(-200), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
		
		// check all daily usage records
		List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
		Assert.assertEquals(2, uduList.size());
		UserDailyUsage udu1 = uduList.get(0);
		UserDailyUsage udu2 = uduList.get(1);
		
		Assert.assertFalse(udu1.getBillingPeriodSequence().equals(udu2.getBillingPeriodSequence()));
		Assert.assertFalse(udu1.getProductId().equals(udu2.getProductId()));
	}
	
	/**
	 * Free usage calculation
	 * 
	 */
	@Test
	public void testFreeUsageCalc() {
		
    	// test data
		UsageData ud1 = createUsageData("NETWORK_BYTES_RECEIVED", 300.0);
		ud1.setEndDate(new Date());
		
		UsageData ud2 = createUsageData("NETWORK_BYTES_RECEIVED", 200.0);
		ud2.setEndDate(DateUtils.addOneDay(new Date()));
		ud2.setReferenceId("2");
		
		usageDataList.add(ud1);
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		
		executeWriter(true);
		
		// Gives the first row free usage 535 and subscription 999, then merges and flushes so the
		// edited values are in the database before the writer runs again.
		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		udu.setFreeUsage(BigDecimal.valueOf(535));
		udu.setSubscriptionId(999l);
		userDailyUsageDAO.merge(udu);
		userDailyUsageDAO.flush();


		// preProcess is called directly, after the stored row is edited and before the second
		// write.
		usageWriter.preProcess();
		
    	usageDataList.clear();
    	usageDataList.add(ud2);
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		// The next day's entries get the same subscription 999 as the edited row. The test then
		// expects the new latest row to carry free usage 535.
		for (ProductUsageData pud : productUsageDataList.get(ud2)) {
			pud.setSubscriptionId(999l);
		}
	
		executeWriter(false);
		

		udu = findLatestUserDailyUsage(TEST_TENANT_ID,TEST_USER_ID);
		Assert.assertEquals(Double.valueOf(535), Double.valueOf(udu.getFreeUsage().doubleValue()));
		
	}

	@Test
	public void testRecordsOfSeveralDaysKeepTheirOrder() {
		// Six records on days -3 to +1 relative to now, two of them on day -2, so five daily rows
		// are expected. The latest day has raw 100 and an expected daily usage of 50. Its period
		// usage of 130 is half of the raw total of 260, so every earlier day counts toward it.
		double[] raw = { 20, 30, 10, 40, 60, 100 };
		int[] day = { -3, -2, -2, -1, 0, 1 };
		for (int i = 0; i < raw.length; i++) {
			UsageData usage = createUsageData("NETWORK_BYTES_RECEIVED", raw[i]);
			usage.setEndDate(DateUtils.addDays(new Date(), day[i]));
			usage.setReferenceId(String.valueOf(i));
			usageDataList.add(usage);
		}
		productUsageDataList = mediationStrategy.mediate(usageDataList);
		executeWriter(true);

		Assert.assertEquals(5, userDailyUsageDAO.findAll(null).size());
		UserDailyUsage udu = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
		Assert.assertEquals(Double.valueOf(50), Double.valueOf(udu.getDailyUsage().doubleValue()));
		Assert.assertEquals(Double.valueOf(130), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
	}

	/**
	 * Builds one record for the test tenant and user that runs from yesterday to tomorrow. Callers
	 * override the end date and give the second of two records reference id 2.
	 */
	private UsageData createUsageData(String usageType, Double rawNumber) {
		UsageData usageData = new UsageData();
		usageData.setTenantId(TEST_TENANT_ID);
		usageData.setType(usageType);
		usageData.setUserId(TEST_USER_ID);
		usageData.setStartDate(DateUtils.minusOneDay(new Date()));
		usageData.setEndDate(DateUtils.addOneDay(new Date()));
		usageData.setRawNumber(rawNumber);
		usageData.setServiceInstanceUuid("1111");
		return usageData;
	}

	/**
	 * Runs once after every test of the class, calling the base class's reset.
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		resetDbBack();
	}

}
