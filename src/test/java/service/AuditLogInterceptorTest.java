/*
 * Checks that persisting and changing a tenant makes the shared auditLogEventListener from the
 * base class capture audit events with the expected count and content. A fresh tenant is created
 * before every test, and the listener is cleared at the start of each test so only that test's
 * events count. Events show up once tenantDAO is flushed, so each test flushes before reading
 * them. The last test hands a captured event to a separately built listener and confirms an UPDATE
 * audit row is then found.
 */
package service;

import com.vmops.model.AccountType;
import com.vmops.model.Address;
import com.vmops.model.AuditLog;
import com.vmops.model.AuditLogEvent;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AuditLogDAO;
import com.vmops.persistence.hibernate.AuditLogEventListener;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import common.ServiceTestsBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AuditLogInterceptorTest extends ServiceTestsBase {

    @Autowired
    TenantService service;

    @Autowired
    UserService userService;

    @Autowired
    private AuditLogDAO auditLogDAO;

    Tenant tenant;
    
    User user;
    
    /**
     * Runs before each test, so every test starts with its own newly created tenant.
     */
    @Before
    public void init() throws Exception {
        tenant = createTenant(accountTypeDAO.getOnDemandPostPaidAccountType());
    }
    
    @Test
	public void testCreateAuditLogEvent() throws Exception {
    	auditLogEventListener.clear(); // avoid the events for init()
        
        Assert.assertTrue(tenant.getId() != 0);
        Tenant found = tenantDAO.find(tenant.getId());
        Assert.assertEquals(tenant, found);

        Assert.assertTrue(tenant.getState() == Tenant.State.NEW);
        Assert.assertNotNull(tenant.getAccountId());
        
        // The generated account id must fully match the pattern kept in the test base class.
        Matcher m =  ACCOUNT_NUMBER_PATTERN.matcher(tenant.getAccountId());
        Assert.assertTrue(m.matches());
        
		tenantDAO.flush();

		// The events from init were cleared, yet one event shows up here after the flush, so the
		// test expects the tenant's creation to be reported when the session is flushed.
		Assert.assertEquals(1, auditLogEventListener.getEvents().size());
		AuditLogEvent event = auditLogEventListener.getEvents().get(0);
		AuditLog auditLog = event.getAuditLog().iterator().next();
		Assert.assertNotNull(auditLog);
	}

    @Test
	public void testUpdateAuditLogEvent() throws Exception {
    	auditLogEventListener.clear(); // flush creation event
    	// Renaming and merging a tenant should give exactly one event with at least one audit log
    	// once flushed.
    	tenant.setName("TEST");
    	tenant = tenantDAO.merge(tenant);
    	tenantDAO.flush();
    	Assert.assertEquals(1, auditLogEventListener.getEvents().size());
    	AuditLogEvent updateEvent = auditLogEventListener.getEvents().get(0);
    	Assert.assertTrue(updateEvent.getAuditLog().size() != 0);
    	AuditLog updateAuditLog = updateEvent.getAuditLog().iterator().next();
        Assert.assertNotNull(updateAuditLog);
    }

    @Test
    public void testCreateAuditLogEventWithExtraLong() throws Exception {
    	auditLogEventListener.clear();
    	// Each string is one character shorter than the number in its name: 63, 254 and 1023
    	// copies of the letter l.
    	String name64 = "";
    	for (int i = 0; i < 63; i++)
    		name64 += "l";
    	String name255 = "";
    	for (int i = 0; i < (255 - 1); i++)
    		name255 += "l";
    	String name1024 = "";
    	for (int i = 0; i < 1023; i++)
    		name1024 += "l";
    	Address address = randomAddress();
    	Tenant tenant = new Tenant(name64, accountTypeDAO.getOnDemandPostPaidAccountType(), null,
    			address, true, currencyValueDAO.findByCurrencyCode("USD"), null);
    	tenant.setMemo(name255);
    	tenant.setRemoteAddress(name255);
    	tenant.setImagePath(name1024);
    	tenant.setFaviconPath(name1024);
		tenant.setPath(name1024);
    	service.createAccount(tenant, userService.getSystemUser(UserService.Handle.ROOT), null, null);
    	tenantDAO.flush();

    	List<AuditLogEvent> events = auditLogEventListener.getEvents();
    	// Creating this account is expected to produce two events; the second one carries the
    	// tenant's creation and holds two audit logs.
    	Assert.assertEquals(2, events.size());
    	
		AuditLogEvent createEvent = events.get(1);
    	Assert.assertTrue(createEvent.getAuditLog().size() == 2);
    	AuditLog createEventLog = createEvent.getAuditLog().iterator().next();
    	// The log is given the root user before saving, so it can be stored with the long field
    	// values in place.
    	createEventLog.setUser(getRootUser());
    	Assert.assertNotNull(createEventLog);
    	auditLogDAO.save(createEventLog);
    }

    @Test
    public void testAuditLogEventIsStored() throws Exception {
        // A separate listener bean is built through the bean factory so its handling can be driven
        // by hand, apart from the shared capturing listener.
        AuditLogEventListener listener = applicationContext.getAutowireCapableBeanFactory().createBean(
                AuditLogEventListener.class);
        auditLogEventListener.clear();
        // The tenant is already managed, so the rename is picked up on flush without a merge.
        tenant.setName("Renamed " + random.nextInt());
        tenantDAO.flush();
        // Passing the captured event to the separately built listener is what writes the audit row
        // the query below looks for.
        listener.onApplicationEvent(auditLogEventListener.getEvents().get(0));
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("entityName", Tenant.class.getName());
        conditions.put("entityId", tenant.getId());
        conditions.put("action", AuditLog.Action.UPDATE);
        // Exactly one UPDATE row must exist for this tenant's class name and id.
        Assert.assertEquals(1, auditLogDAO.findByCriteria(null, conditions).size());
    }

    /**
     * Builds a tenant with a random suffix on its name, a random address and USD currency, and
     * creates it as the root system user.
     */
    private Tenant createTenant(AccountType type) throws Exception {
        Tenant tenant = new Tenant(
                "Acme Corp " + random.nextInt(),
                type, null, randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), null);
        service.createAccount(tenant, userService.getSystemUser(UserService.Handle.ROOT), null, null);
        return tenant;
    }
}
