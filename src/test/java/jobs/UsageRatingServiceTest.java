/*
 * Checks the rating step for tenant 130. The first test to run rates that tenant's daily usage
 * rows once and keeps them in a static list, and each test then asserts on the spend and free
 * usage figures in those rows or in a row it adds. Setup state, rating state and the shared list
 * are static because JUnit builds a fresh instance for each test method, so instance fields would
 * not carry over between tests. The database is initialised once before the first test transaction
 * and handed to the base class's reset after the class.
 */
package jobs;

import com.vmops.usage.model.UserDailyUsage;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.context.transaction.BeforeTransaction;

public class UsageRatingServiceTest  extends DailyUsageTestsBase {

	/**
	 * Guards setUpDb so the database is initialised only once per class run, although the method
	 * runs before every test's transaction.
	 */
	private static boolean isInitialized = false;
	private static boolean isRated = false;
	/**
	 * Rated rows of the test tenant, captured once right after rating; both tests read from it,
	 * and testAddToBillingSpend needs at least one entry.
	 */
	private static List<UserDailyUsage> uduList = new ArrayList<UserDailyUsage>();
	
	private final static Long TEST_TENANT_ID = 130l;
	private final static Long TEST_USER_ID = 224l;

	
	@BeforeTransaction	
	public final void setUpDb() throws Exception {
		if (!isInitialized) {
			initializeDB(null);
			isInitialized = true;
		}

	}
	
    @Before
    public void rateTestTenant(){
    	// Rating runs only once per class; later tests reuse the stored rows. The first loop
    	// requires every tenant-130 row to start with rated 0, so the second loop's check for 1
    	// proves executeRating changed them.
    	if (!isRated) {

    	
    		// Verify existing data is not yet rated
	    	List<UserDailyUsage> existingData = userDailyUsageDAO.findAll(null);
	    	for (UserDailyUsage udu: existingData) {
	    		if (udu.getTenantId().equals(TEST_TENANT_ID)) {
	    			Assert.assertEquals(Integer.valueOf(0), udu.getRated());
	    		}
	    	}
	    	
	    	executeRating(TEST_TENANT_ID);
	    	
	    	existingData = userDailyUsageDAO.findAll(null);
	    	for (UserDailyUsage udu: existingData) {
	    		if (udu.getTenantId().equals(TEST_TENANT_ID)) {
	    			uduList.add(udu);
	    			Assert.assertEquals(Integer.valueOf(1), udu.getRated());
	    		}
	    	}
	    	isRated = true;
    	}
    }

    // duplicating existing data for the following day, then re-rating
    @Test
    public void testAddToBillingSpend() {
    	// Copies the first rated row to the following day, unrated, with daily usage 150 and
    	// period usage equal to the source's period usage plus 150. Spend and free usage start at
    	// zero, so the rating run has to fill them in.
    	UserDailyUsage udu = uduList.get(0);

		UserDailyUsage mockUDU = new UserDailyUsage();

		mockUDU.setTenantId(udu.getTenantId());
		mockUDU.setUserId(udu.getUserId());
		mockUDU.setBillingPeriodSequence(udu.getBillingPeriodSequence());
		mockUDU.setBillingPeriodEndDate(udu.getBillingPeriodEndDate());
		mockUDU.setBillingPeriodStartDate(udu.getBillingPeriodStartDate());
		mockUDU.setProductId(udu.getProductId());
		mockUDU.setSubscriptionId(udu.getSubscriptionId());
		mockUDU.setRated(0);
		mockUDU.setDailyUsage(BigDecimal.valueOf(150));
		mockUDU.setBillingPeriodUsage(uduList.get(0).getBillingPeriodUsage().add(mockUDU.getDailyUsage()));
		mockUDU.setUsageDate(DateUtils.addOneDay(uduList.get(0).getUsageDate()));
		mockUDU.setBillingPeriodSpend(BigDecimal.ZERO);
		mockUDU.setDailySpend(BigDecimal.ZERO);
		mockUDU.setFreeUsage(BigDecimal.ZERO);

		userDailyUsageDAO.save(mockUDU);
    	
    	// After re-rating, the expected period spend 6400 is 400 above the new row's daily spend
    	// 6000, so spend already in the period is carried into it. The added row is then deleted
    	// so it does not stay in the database.
    	executeRating(TEST_TENANT_ID);
		UserDailyUsage uduLatest = findLatestUserDailyUsage(TEST_TENANT_ID, TEST_USER_ID);
		Assert.assertEquals(Double.valueOf(6000), Double.valueOf(uduLatest.getDailySpend().doubleValue()));
		Assert.assertEquals(Double.valueOf(6400), Double.valueOf(uduLatest.getBillingPeriodSpend().doubleValue()));


		userDailyUsageDAO.delete(mockUDU);

    }
    
    
    /**
     * Free usage and spend per product, for on-demand usage
     * and for different subscriptions.
     */
    @Test
    public void testFreeUsageCalculation() {
    	
    	// Only products 17 and 16 are asserted on, and rows are told apart by subscription id,
    	// where null is the on-demand case. A row whose subscription matches no branch is not
    	// checked.
    	for (UserDailyUsage udu : uduList) {
			if (udu.getProductId().equals(17l) ) { 
				if (udu.getSubscriptionId() == null) {
					Assert.assertEquals(Double.valueOf(-1), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(0), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));

				} else if (udu.getSubscriptionId().equals(301l)) {
					Assert.assertEquals(Double.valueOf(5), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(23700), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
					
				} else if (udu.getSubscriptionId().equals(302l)) {
					Assert.assertEquals(Double.valueOf(-1), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(0), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
					
				} else if (udu.getSubscriptionId().equals(303l)) {
					// For subscription 303 the daily usage 200 is part of the period usage 340,
					// and daily and period spend are both 600, so all spend in the period falls on
					// this day.
					Assert.assertEquals(Double.valueOf(340), Double.valueOf(udu.getBillingPeriodUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(200), Double.valueOf(udu.getDailyUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(330), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(600), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
					Assert.assertEquals(Double.valueOf(600), Double.valueOf(udu.getDailySpend().doubleValue()));
				}

				
			}
			
			if (udu.getProductId().equals(16l) ) {
				// on-demand
				if (udu.getSubscriptionId() == null) {
					Assert.assertEquals(Double.valueOf(100), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(400), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));

				} else if (udu.getSubscriptionId().equals(304l)) {
					
					Assert.assertEquals(Double.valueOf(45), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(2200), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
					
					
				} else if (udu.getSubscriptionId().equals(305l)) {
					Assert.assertEquals(Double.valueOf(55), Double.valueOf(udu.getFreeUsage().doubleValue()));
					Assert.assertEquals(Double.valueOf(1800), Double.valueOf(udu.getBillingPeriodSpend().doubleValue()));
					
					
					
				} 
				
				
			}
    		
    	}
    	
    }
	
	/**
	 * Runs once after every test of the class has finished, calling the base class's reset.
	 */
	@AfterClass
	public static void tearDown() throws Exception {
		resetDbBack();
	}
}
