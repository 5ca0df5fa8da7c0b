/*
 * Tests how the subscription handler turns daily usage records into subscription changes for one
 * tenant and user. Each test counts the user's ACTIVE subscriptions, runs the handler's
 * preProcess, map and postProcess steps over hand-built RUNNING_VM usage records, and then
 * compares the count or checks a subscription handle. The builder methods differ only in the
 * resource handle and attribute values they put on the record. Some tests first create a
 * subscription, attach a handle and deactivate it, then check that the handler reactivates it.
 * Tests that stub the mocked lifecycle handler's validate call must replay it and the connector
 * before the handler runs.
 */
package jobs;

import com.citrix.cpbm.platform.model.UsageData;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.ProductBundleService;
import com.vmops.service.SubscriptionHandler;
import com.vmops.service.UserService;
import com.vmops.utils.DateUtils;

import common.DailyUsageTestsBase;
import common.MockCloudInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.transaction.BeforeTransaction;

/**
 * Relies on its base class for initializeDB, resetDbBack, tenantService, getRootUser and
 * getMockCloudInstance, and overrides prepareMock to capture the mocks that tests stub.
 */
public class SubscriptionHandlerTest extends DailyUsageTestsBase {
    /**
     * Guards setUpDB so initializeDB runs at most once for a given test instance, even if several
     * transactions begin on it.
     */
    private boolean                   isInitialized           = false;
    /**
     * Every usage record is stamped with this tenant id, and the reattach tests look up this
     * tenant to own their subscriptions.
     */
    private static Long               TEST_TENANT_ID          = 29L;
    /**
     * Every record carries this user id, and the tests count ACTIVE subscriptions for this user's
     * tenant. If the lookup returned no user, the later user.getTenant() call would throw before
     * anything is compared.
     */
    private static Long               TEST_USER_ID            = 30L;

    /**
     * Raw usage quantity copied onto every record built by createUsageData.
     */
    private Double                    rawNumber               = 200d;

    @Autowired
    SubscriptionHandler               subscriptionHandler;
    @Autowired
    SubscriptionService               subscriptionService;
    @Autowired
    UserService                       userService;
    @Autowired
    ProductBundleService              productBundleService;

    /**
     * The resource type, then attribute keys, not values: each key field holds its own name. The
     * test data maps each key to a value such as "SO1" or "template1".
     */
    private String                    virtualMachineResourceType = "VirtualMachine";
    private String                    serviceOfferingUuid        = "serviceOfferingUuid";
    private String                    templateUuid               = "templateUuid";
    private String                    isoUuid                    = "isoUuid";
    private String                    hypervisorType             = "hypervisorType";
    
    /**
     * Filled by prepareMock. The connector and lifecycle handler below come from this instance, so
     * their stubbing is shared with the handler under test.
     */
    private MockCloudInstance         mock;
    private CloudConnector                              connector;
    /**
     * Mocked with EasyMock. Tests that need a validate answer record it with anyTimes, so any
     * number of calls get the same result, and then replay it.
     */
    SubscriptionLifecycleHandler                        subscriptionLifecycleHandler;

    /**
     * Equals the service instance uuid hardcoded in createUsageData. That is why handles created
     * with it in the reattach tests are matched by the generated records.
     */
    private String                    defaultServiceInstanceUuid = "1111";
    /**
     * Same value as virtualMachineResourceType, so handles created here and records built by the
     * data methods share one resource type.
     */
    private String                    defaultResourceTypeName    = "VirtualMachine";
    

    /**
     * Runs before each test's transaction opens, so the seeded data from initializeDB(null) exists
     * when the handler and services read it.
     */
    @BeforeTransaction
    public final void setUpDB() throws Exception {
        if (!isInitialized) {
            initializeDB(null);
            isInitialized = true;
        }
    }

    /**
     * Builds one usage record for the test tenant and user. Its period runs from one day before
     * now to one day after now, so "now" falls inside it whenever the test runs. Attributes are
     * copied in the map's iteration order, and a null map leaves the record without attributes.
     */
    private UsageData createUsageData(String usageType, String resourceType, String resourceHandle,
            Map<String, String> usageDataAttribautes) {
        UsageData usageData = new UsageData();

        usageData.setTenantId(TEST_TENANT_ID);
        usageData.setType(usageType);
        usageData.setResourceType(resourceType);
        usageData.setUserId(TEST_USER_ID);
        // Both dates come from separate new Date() calls, so the window is about two days wide,
        // for example one day ago to one day ahead of the current time.
        usageData.setStartDate(DateUtils.minusOneDay(new Date()));
        usageData.setEndDate(DateUtils.addOneDay(new Date()));
        usageData.setRawNumber(rawNumber);
        usageData.setResourceHandle(resourceHandle);
        // Hardcoded rather than a parameter, so every record in this class belongs to service
        // instance "1111".
        usageData.setServiceInstanceUuid("1111");
        // A null map is skipped. Null values inside a map are still passed to addAttribute, as the
        // valid-bundle data does for isoUuid.
        if(usageDataAttribautes != null){
        	for(String name:usageDataAttribautes.keySet()){
        		usageData.addAttribute(name, usageDataAttribautes.get(name));
        	}
        }        

        return usageData;
    }

    /**
     * A single record whose resource handle matches no handle created by these tests. It carries
     * only the service offering and template attributes. testCreateUtilitySubscription expects
     * exactly one new ACTIVE subscription from it.
     */
    private List<UsageData> getTestDataForCreateUtilitySubscription() {
        List<UsageData> usageData = new ArrayList<UsageData>();

        // LinkedHashMap keeps insertion order, so attributes reach the record in the order they
        // are put here.
        Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
        usageDataAttribautes.put(serviceOfferingUuid, "SO1");
        usageDataAttribautes.put(templateUuid, "template1");
        
        usageData.add(createUsageData("RUNNING_VM", virtualMachineResourceType,"notexistingResourceHandleInCPBM",usageDataAttribautes));

        return usageData;
    }
    
    /**
     * The record uses offering SO2 and all four attribute keys, with handle resourceHandle1.
     * testchangeResourceSubscription expects one more ACTIVE subscription after only preProcess
     * and map.
     */
    private List<UsageData> getTestDataForCreateChangeSubscription() {
        List<UsageData> usageData = new ArrayList<UsageData>();

        Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
        usageDataAttribautes.put(serviceOfferingUuid, "SO2");
        usageDataAttribautes.put(templateUuid, "template1");
        usageDataAttribautes.put(hypervisorType, "hypervisorType");
        usageDataAttribautes.put(isoUuid, "isoUuid");
        UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,"resourceHandle1",usageDataAttribautes);
        ud.setResourceHandle("resourceHandle1");
        usageData.add(ud);
        
        return usageData;
    }
    
    /**
     * Same handle as the change data, but with offering SO1 and a null isoUuid. The matching test
     * expects the ACTIVE count to stay the same.
     */
    private List<UsageData> getTestDataForChangeResourceWithValidExistingBundle() {
        List<UsageData> usageData = new ArrayList<UsageData>();

        Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
        usageDataAttribautes.put(serviceOfferingUuid, "SO1");
        usageDataAttribautes.put(templateUuid, "template1");
        usageDataAttribautes.put(hypervisorType, "hypervisorType");
        usageDataAttribautes.put(isoUuid, null);
        UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,"resourceHandle1",usageDataAttribautes);
        usageData.add(ud);
        
        return usageData;
    }
    
    /**
     * The record is passed a null resource handle. The handler run over it must leave the ACTIVE
     * subscription count unchanged.
     */
    private List<UsageData> getTestDataWhichDoesnothasResourceHandle() {
        List<UsageData> usageData = new ArrayList<UsageData>();

        Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
        usageDataAttribautes.put(serviceOfferingUuid, "SO1");
        usageDataAttribautes.put(templateUuid, "template1");
        usageDataAttribautes.put(hypervisorType, "hypervisorType");
        usageDataAttribautes.put(isoUuid, "isoUuid");
        UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,null,usageDataAttribautes);
        usageData.add(ud);
        
        return usageData;
    }
    
    /**
     * Shared by both terminated-subscription tests. The only difference between those tests is
     * whether the mocked validate returns false (count unchanged) or true (one more ACTIVE
     * subscription).
     */
    private List<UsageData> getTestDataForATerminatedSubscriptionAndTerminatedResource() {
        List<UsageData> usageData = new ArrayList<UsageData>();

        Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
        usageDataAttribautes.put(serviceOfferingUuid, "SO1");
        usageDataAttribautes.put(templateUuid, "template1");
        usageDataAttribautes.put(hypervisorType, "hypervisorType");
        usageDataAttribautes.put(isoUuid, "isoUuid");
        UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,"terminatedResourceHandle1",usageDataAttribautes);
        usageData.add(ud);
        
        return usageData;
    }
    
    /**
     * Takes the handle as a parameter, so the reattach tests can send back the random UUID they
     * just registered and deactivated.
     */
    private List<UsageData> getTestDataForReAttachedSubscription(String resourceHandle) {
        List<UsageData> usageData = new ArrayList<UsageData>();

        Map<String, String> usageDataAttribautes = new LinkedHashMap<String, String>();
        usageDataAttribautes.put(serviceOfferingUuid, "SO1");
        usageDataAttribautes.put(templateUuid, "template1");
        usageDataAttribautes.put(hypervisorType, "hypervisorType");
        usageDataAttribautes.put(isoUuid, "isoUuid");
        UsageData ud = createUsageData("RUNNING_VM", virtualMachineResourceType,resourceHandle,usageDataAttribautes);
        usageData.add(ud);
        
        return usageData;
    }

    /**
     * Full pre-process, map, post-process cycle. A record with an unknown handle must add exactly
     * one ACTIVE subscription. For example, if the count was 3 before, it must be 4 after.
     */
    @Test
    public void testCreateUtilitySubscription() {
        User user = userService.getUserByParam("id", TEST_USER_ID, false);
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForCreateUtilitySubscription());
        subscriptionHandler.postProcess();
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
    }
    
    /**
     * postProcess is not called here, so the +1 assertion depends on the new subscription being
     * visible after map alone.
     */
    @Test
    public void testchangeResourceSubscription() {
        User user = userService.getUserByParam("id", TEST_USER_ID, false);
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForCreateChangeSubscription());
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
    }
    
    /**
     * Also skips postProcess. A record with SO1 and a null isoUuid on resourceHandle1 must not
     * change the ACTIVE count.
     */
    @Test
    public void testchangeResourceWithValidBundleSubscription() {
        User user = userService.getUserByParam("id", TEST_USER_ID, false);
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForChangeResourceWithValidExistingBundle());
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription);
    }
    
    /**
     * The record has a null handle, and the count must match the one taken before the cycle.
     */
    @Test
    public void testSubscriptionHandlerWithoutResourceHandle() {
        User user = userService.getUserByParam("id", TEST_USER_ID, false);
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataWhichDoesnothasResourceHandle());
        subscriptionHandler.postProcess();
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription);
    }
    
    /**
     * validate answers false for any subscription, as often as it is called. With that answer, the
     * terminated-resource data must not add an ACTIVE subscription.
     */
    @Test
    public void testTerminatedSubscriptionAndTerminatedResource() {
        EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(false).anyTimes();
        // Replay moves both mocks from recording to playback. The connector gets no recorded
        // expectations before it is replayed.
        EasyMock.replay(subscriptionLifecycleHandler);
        EasyMock.replay(connector);
          
        User user = userService.getUserByParam("id", TEST_USER_ID, false);
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
        subscriptionHandler.postProcess();
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription);
    }
    
    /**
     * Same data as the previous test, but validate answers true, and now exactly one ACTIVE
     * subscription must be added.
     */
    @Test
    public void testTerminatedSubscriptionAndActiveResource() {
        EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
        EasyMock.replay(subscriptionLifecycleHandler);
        EasyMock.replay(connector);
         
        User user = userService.getUserByParam("id", TEST_USER_ID, false);
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForATerminatedSubscriptionAndTerminatedResource());
        subscriptionHandler.postProcess();
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
    }
    
    /**
     * Creates a subscription with no product bundle, attaches a fresh handle, deactivates the
     * handle, and then checks that a usage record for that handle makes it active again with its
     * deactivation fields cleared.
     */
    @Test
    public void testReattachedResourceToUtilitySubscriptionSubscription() {
        EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
        EasyMock.replay(subscriptionLifecycleHandler);
        EasyMock.replay(connector);
        
        Tenant defaultTenant = tenantService.getTenantByParam("id", TEST_TENANT_ID, true);
        Subscription subscription = subscriptionService.createSubscription(defaultTenant.getOwner(), null, defaultServiceInstanceUuid, 
        		defaultResourceTypeName, false, true, null,new HashMap());        
        // A random UUID keeps this handle from colliding with handles left by other tests, since
        // the database is only reset after the whole class.
        String resourceHandle  = UUID.randomUUID().toString();
        SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName, defaultTenant.getOwner());
        subscription.addHandle(subscriptionHandle);
        subscriptionService.updateSubscription(subscription);
        
        // Re-reads the handle through the service by handle, instance and type, so the
        // deactivation is applied to the handle the lookup returns.
        subscriptionHandle = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName).getHandle();
        subscriptionHandle.setActive(false);
        subscriptionHandle.setDeactivatedAt(new Date());
        subscriptionHandle.setDeactivatedBy(getRootUser());
        subscriptionService.updateSubscription(subscription);
        
        // The lookup must still find the subscription while its handle is inactive. Otherwise the
        // later reattach checks would test nothing.
        Subscription sub1 = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName);
        Assert.assertNotNull(sub1);
        
        
        subscriptionHandler.preProcess();
        // The record carries the same handle, service instance "1111" and VirtualMachine type as
        // the deactivated handle, so the handler can match it.
        subscriptionHandler.map(getTestDataForReAttachedSubscription(resourceHandle));
        subscriptionHandler.postProcess();
        
        sub1 = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName);
        Assert.assertNotNull(sub1);
        Assert.assertNotNull(sub1.getHandle());
        // Reattaching must clear both the deactivation time and the deactivating user, not only
        // set the handle active.
        Assert.assertNull(sub1.getHandle().getDeactivatedAt());
        Assert.assertNull(sub1.getHandle().getDeactivatedBy());
        Assert.assertTrue(sub1.getHandle().isActive());
    }
    
    /**
     * Same reattach flow as the bundle-less test, but the subscription uses product bundle id "2"
     * and is set ACTIVE with an activation date before it is saved.
     */
    @Test
    public void testReattachedResourceToNonUtilitySubscriptionSubscription() {
        EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
        EasyMock.replay(subscriptionLifecycleHandler);
        EasyMock.replay(connector);
        
        Tenant defaultTenant = tenantService.getTenantByParam("id", TEST_TENANT_ID, true);
        ProductBundle productBundle = productBundleService.locateProductBundleById("2");
        Subscription subscription = subscriptionService.createSubscription(defaultTenant.getOwner(), productBundle,defaultServiceInstanceUuid, 
        		defaultResourceTypeName, false, true, null,new HashMap());        
        String resourceHandle  = UUID.randomUUID().toString();
        SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName, defaultTenant.getOwner());
        subscription.addHandle(subscriptionHandle);
        // State and activation date are set before the first update, so the subscription is stored
        // as ACTIVE before its handle is deactivated.
        subscription.setState(Subscription.State.ACTIVE);
        subscription.setActivationDate(new Date());
        subscriptionService.updateSubscription(subscription);
        
        subscriptionHandle = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName).getHandle();
        subscriptionHandle.setActive(false);
        subscriptionHandle.setDeactivatedAt(new Date());
        subscriptionHandle.setDeactivatedBy(getRootUser());
        subscriptionService.updateSubscription(subscription);
        
        Subscription sub1 = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName);
        Assert.assertNotNull(sub1);
        
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForReAttachedSubscription(resourceHandle));
        subscriptionHandler.postProcess();
        
        sub1 = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName);
        Assert.assertNotNull(sub1);
        Assert.assertNotNull(sub1.getHandle());
        Assert.assertNull(sub1.getHandle().getDeactivatedAt());
        Assert.assertNull(sub1.getHandle().getDeactivatedBy());
        Assert.assertTrue(sub1.getHandle().isActive());
    }
    
    /**
     * After the first handle is deactivated, a second handle is added to the same bundle-"2"
     * subscription, and usage arrives for that second handle only. Afterwards the first handle no
     * longer resolves, the second is active, and one more ACTIVE subscription exists.
     */
    @Test
    public void testDoNotReattachedResourceToNonUtilitySubscriptionSubscription() {
        EasyMock.expect(subscriptionLifecycleHandler.validate(EasyMock.anyObject(Subscription.class))).andReturn(true).anyTimes();
        EasyMock.replay(subscriptionLifecycleHandler);
        EasyMock.replay(connector);
        
        Tenant defaultTenant = tenantService.getTenantByParam("id", TEST_TENANT_ID, true);
        // The user is used only for the ACTIVE-subscription counts taken around the handler run.
        User user = userService.getUserByParam("id", TEST_USER_ID, true);
        
        ProductBundle productBundle = productBundleService.locateProductBundleById("2");
        Subscription subscription = subscriptionService.createSubscription(defaultTenant.getOwner(), productBundle,defaultServiceInstanceUuid, 
        		defaultResourceTypeName, false, true, null,new HashMap());        
        String resourceHandle  = UUID.randomUUID().toString();
        SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName, defaultTenant.getOwner());
        subscription.addHandle(subscriptionHandle);
        subscription.setState(Subscription.State.ACTIVE);
        subscription.setActivationDate(new Date());
        subscriptionService.updateSubscription(subscription);
        
        subscriptionHandle = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName).getHandle();
        subscriptionHandle.setActive(false);
        subscriptionHandle.setDeactivatedAt(new Date());
        subscriptionHandle.setDeactivatedBy(getRootUser());
        subscriptionService.updateSubscription(subscription);
        
        
        subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName);
        Assert.assertNotNull(subscription);
        
        String resourceHandle2  = UUID.randomUUID().toString();
        
        // The second handle is attached to the subscription object reloaded by the first handle's
        // lookup, and then saved with it.
        subscriptionHandle = new SubscriptionHandle(subscription, resourceHandle2, defaultServiceInstanceUuid,
                defaultResourceTypeName, defaultTenant.getOwner());
        subscription.addHandle(subscriptionHandle);
        subscriptionService.updateSubscription(subscription);
        
        
        // Counting starts only after all setup saves, so the +1 below reflects the handler run
        // alone.
        int noOfSubscriptionBeforeUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        subscriptionHandler.preProcess();
        subscriptionHandler.map(getTestDataForReAttachedSubscription(resourceHandle2));
        subscriptionHandler.postProcess();
        
        // Lookup by the first, deactivated handle must now return null.
        subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle, defaultServiceInstanceUuid,
                defaultResourceTypeName);      
        Assert.assertNull(subscription);
        
        subscription = subscriptionService.locateSubscriptionByResourceHandle(resourceHandle2, defaultServiceInstanceUuid,
                defaultResourceTypeName);      
        Assert.assertNotNull(subscription.getHandle());
        Assert.assertNull(subscription.getHandle().getDeactivatedAt());
        Assert.assertNull(subscription.getHandle().getDeactivatedBy());
        Assert.assertTrue(subscription.getHandle().isActive());
        
        
        int noOfSubscriptionAfterUtilitySubscription = subscriptionService.findAllSubscriptionsByState(user.getTenant(), user, null, null, 0,
                0, Subscription.State.ACTIVE).size();
        Assert.assertEquals(noOfSubscriptionAfterUtilitySubscription, noOfSubscriptionBeforeUtilitySubscription + 1);
    }


    /**
     * Static and run once after every test in the class, so the database state built by
     * initializeDB and the tests is reset together.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        resetDbBack();
    }
    /**
     * Hook from the base class. It stores the mock cloud instance, its connector and its lifecycle
     * handler so tests can record and replay expectations on the same objects the handler uses.
     */
    @Override
	public void prepareMock() {
		mock = getMockCloudInstance();
		connector = mock.getCloudConnector();
		subscriptionLifecycleHandler = mock.getSubscriptionLifecycleHandler();
	}
}
