/*
 * Shared base for Spring-driven JUnit tests: it loads the application context, injects the DAOs
 * and services, and offers helpers that build tenants and users and switch the current security
 * identity. Before each test it looks up four profiles by name and authenticates as the root user.
 * After each test it clears captured mail and the mock event listeners, and resets the mock clock
 * to the present. Because it extends AbstractTransactionalJUnit4SpringContextTests, each test
 * method runs inside a Spring-managed transaction, which rolls back by default.
 */
package common;

import com.vmops.internal.service.AccountNumberService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AccountType;
import com.vmops.model.Address;
import com.vmops.model.Event;
import com.vmops.model.Profile;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.ChannelDAO;
import com.vmops.persistence.ConfigurationDAO;
import com.vmops.persistence.CurrencyValueDAO;
import com.vmops.persistence.EventDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.ProfileDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.persistence.UserHandleDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ConfigurationService;
import com.vmops.service.DateTimeService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.AbstractTransactionalJUnit4SpringContextTests;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.subethamail.wiser.Wiser;
import org.synyx.messagesource.InitializableMessageSource;

/**
 * The Spring test runner caches the context built from these locations, so subclasses that inherit
 * this list share one context across test classes.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = {
                "classpath:/applicationContext-testPropertiesInitializer.xml",
                "classpath:/applicationContext-test-proprety-encryption.xml",                
                "classpath:/applicationContext-init.xml",
                "classpath:/applicationContext-resources.xml",                
                "classpath:/applicationContext-liquibase.xml",
                "classpath:/applicationContext-cloudtest-liquibase.xml",
                "classpath:/applicationContext-dao.xml",
                "classpath:/applicationContext-service.xml",
                "classpath:/applicationContext-connector-mgt.xml",
                "classpath:/applicationContext-customizations.xml",
                "classpath:/applicationContext-portalactorservice.xml", 
                "classpath:/applicationContext-security.xml",
                "classpath:/applicationContext-test.xml",
                "classpath:/applicationContext-ldap.xml",
                "classpath:/applicationContext-velocity.xml",
                "classpath:/applicationContext-mock-core.xml",
                "classpath:/applicatonContext-uimessages.xml",
                "classpath:/applicationContext-connector-mgt-mock.xml",
                "classpath:/applicationContext-integrations-test.xml"
                }                
)

public abstract class TestsBase extends AbstractTransactionalJUnit4SpringContextTests {
    protected Logger logger = Logger.getLogger("test");
    
    // Seeding from the clock makes generated names and addresses differ between runs, so they
    // cannot be reproduced from one run to the next.
    protected Random random = new Random(System.currentTimeMillis());

    @Autowired
    protected DateTimeService dateTimeService;
    
    // The cleanup method uses this to put the mock clock back to real time after every test.
    @Autowired
    protected MockDateTimeServiceSetter mockDateTimeServiceSetter;

    @Autowired
    protected TenantDAO tenantDAO;

    @Autowired
    protected UserDAO userDAO;

    @Autowired
    protected ProfileDAO profileDAO;

    @Autowired
    protected AccountTypeDAO accountTypeDAO;

    @Autowired
    protected ChannelDAO channelDAO;

    @Autowired
    protected UserHandleDAO userHandleDAO;
    
    @Autowired
    protected CurrencyValueDAO currencyValueDAO;

    @Autowired
    protected ProductDAO productDAO;
    
    @Autowired
    protected CatalogDAO catalogDAO;

    @Autowired
    protected AccountNumberService accountNumberService;

    // This listener and the audit listener below collect events during a test, and cleanup empties
    // both so that events do not carry over into the next test.
    @Autowired
    protected MockApplicationListener eventListener;

    @Autowired
    protected MockAuditLogEventListener auditLogEventListener;

    @Autowired
    protected InitializableMessageSource messageSource;

    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    private EventDAO eventDAO;
    
    @Autowired
    private ConfigurationService configurationService;
    
    // profiles
    
    protected Profile ownerProfile;
    // These profile fields are reassigned by initBase before each test, from profile names in the
    // loaded data.
    protected Profile userProfile;
    protected Profile opsAdminProfile;
    protected Profile financeProfile;

    // security    
    @Resource(name="securityContextProxy")
    protected SecurityContext securityContext;
    
    @Resource(name="appConfiguration")
    protected Configuration config;
    
    @Autowired
    protected ConfigurationDAO configurationDAO;
    
    // Group 1 holds two capital letters and group 2 holds the digits. For example,
    // DEFAULT_TENANT_ID "AA000001" gives "AA" and "000001", while SYSTEM_TENANT_ID "00000000" does
    // not match.
    protected static final Pattern ACCOUNT_NUMBER_PATTERN = Pattern.compile("([A-Z][A-Z])(\\d+)");
    // DOTALL lets the surrounding .* span line breaks in multi-line mail bodies. Because the
    // leading .* is greedy, group 1 captures the last href value that starts with http, up to its
    // closing quote.
    protected static final Pattern URL_EXTRACT_PATTERN = Pattern.compile(".*href=\"(http[^\"]+)\".*", Pattern.DOTALL);

    // The field is static, so one SMTP server is shared by every test instance in the JVM.
    // setupMail creates it lazily.
    protected static Wiser wiser = null;
    
    // Test tenants
    protected static final String DEFAULT_TENANT_ID = "AA000001";
    protected static final String SYSTEM_TENANT_ID = "00000000";
    
    // Dates
    protected static final int ONE_DAY = 1000 * 60 * 60 * 24;
    
    // Test user details
    protected static final String VALID_USER = "testuser";
    protected static final String VALID_PASSWORD = "passW0rd";
    protected static final String VALID_PHONE = "00-5550100100";
    protected static final String VALID_EMAIL = "test@test.com";
    protected static final String VALID_TIMEZONE = "Asia/Kolkata";
    protected static final Address VALID_BILLING_ADDRESS = new Address("100 Sample Road", null, 
                    "Anaheim", "California", "92808", "US");
    
    public TestsBase() {
        logger.setLevel(Level.DEBUG);
        // This changes the default time zone for the whole JVM, so Calendar and Date work here and
        // in the code under test, including getDaysFromNow, runs in GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }
    
    public void print(Object output) {
        System.err.println("OUTPUT " + output);
    }

    public final Tenant getDefaultTenant() {
        // The tenant is looked up by a fixed account ID, so it depends on that tenant existing in
        // the data loaded with the context.
        return tenantDAO.findByAccountId(DEFAULT_TENANT_ID);
    }

    public final Tenant getSystemTenant() {
        return tenantDAO.findByAccountId(SYSTEM_TENANT_ID);

    }

    public final User getRootUser() {
        // User ids 1 and 2 are taken as the root and portal users. The tenant and user helpers
        // below use them as creators and owners.
        return userDAO.find(1l);
    }
    
    public final User getPortalUser() {
        return userDAO.find(2l);
    }

    public static void setupMail() {
        // A second call is a no-op while the server exists, so tests may call this repeatedly.
        // Mail is then received on port 2500.
        if (wiser == null) {
            wiser = new Wiser();
            wiser.setPort(2500);
            wiser.start();
        }
    }
    
    @Before
    public void initBase() {
        ownerProfile = profileDAO.findByName("Master User");
        userProfile = profileDAO.findByName("User");
        opsAdminProfile = profileDAO.findByName("Ops Admin");
        financeProfile = profileDAO.findByName("Finance Admin");
        // Root authentication is set last, so every test starts as root unless it switches
        // identity itself.
        asRoot();
    }

    @After
    public void cleanup() {
        // The null check matters because mail is captured only if some test called setupMail.
        if (wiser != null) {
            wiser.getMessages().clear();
        }
        eventListener.clear();
        auditLogEventListener.clear();
        // Resetting to the real current time stops a date moved by one test from affecting the
        // next.
        mockDateTimeServiceSetter.setCurrentDate(new Date());
    }
    
    protected Date getDaysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        // The time of day is kept and only the date shifts, in GMT. Negative values give past
        // dates, for example -1 for yesterday.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
    
    protected Address randomAddress() {
        // nextInt can be negative, which gives street lines such as "-42 First Street".
        return new Address(random.nextInt() + " First Street", null, "Any Town", "New York", "12309", "US");
    }
    
    protected Authentication createAuthenticationToken(User user) {
        // Credentials are left null, and the authorities come from the user, so the token is
        // already authenticated.
        return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
    }
    
    protected Authentication createAnonymousToken() {
        // "test" is the key the anonymous token carries, and the token's only authority is
        // ROLE_ANONYMOUS.
        List<GrantedAuthority> ga = Arrays.asList(new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_ANONYMOUS") });
        return new AnonymousAuthenticationToken("test", "Anonymous", ga);
    }

    protected User createTestUserInTenant(Tenant tenant) {
        User user = new User("test", "user", VALID_EMAIL, "testuser" + random.nextInt(), 
                        VALID_PASSWORD, VALID_PHONE, VALID_TIMEZONE, tenant, userProfile, getPortalUser());
        // The user is saved before privileges are created for it. The random username suffix makes
        // collisions unlikely but does not rule them out.
        userDAO.save(user);

        privilegeService.newUser(user);

        // The user is added to the passed tenant's collection so that the in-memory tenant lists
        // it without a reload.
        tenant.getUsers().add(user);

        return user;
    }

    protected User createTestOpsUserInTenant(Tenant tenant) {
        User user = new User("test", "user", VALID_EMAIL, "testuser" + random.nextInt(), 
                        VALID_PASSWORD, VALID_PHONE, VALID_TIMEZONE, tenant, financeProfile, getPortalUser());
        // Unlike createTestUserInTenant, this grants service-provider privileges before the save,
        // uses the finance profile, and does not add the user to the tenant's collection.
        privilegeService.newServiceProviderUser(user);
        userDAO.save(user);

        privilegeService.newUser(user);

        return user;
    }

    protected Tenant createTestTenant(AccountType type) {
        return createTestTenant(type, new Date());
    }

    protected Tenant createTestTenant(AccountType type, Date createdAt) {
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), type, getRootUser(), 
                        randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), getPortalUser());
        // The tenant's user limit is copied from its account type, and its account ID comes from
        // the numbering service before the first save.
        tenant.setMaxUsers(tenant.getAccountType().getMaxUsers());
        tenant.setAccountId(accountNumberService.next());
        tenant.setCreatedAt(createdAt);
        tenantDAO.save(tenant);

        // Privileges are created only after the save, once the tenant has been persisted.
        privilegeService.newTenant(tenant);

        // Set up tenant handle
        TenantHandle tenantHandle = new TenantHandle();
        // The handle is built from the current millisecond, so two tenants created in the same
        // millisecond get the same handle text.
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        // The merge after addHandle persists the new handle through the tenant.
        tenantDAO.merge(tenant);

        return tenant;
    }

    protected void asRoot() {
        // This and the other identity switchers replace the authentication on the shared security
        // context, and it stays in place until the next switch or the next initBase.
        securityContext.setAuthentication(createAuthenticationToken(getRootUser()));
    }
    
    protected void asPortal() {
        securityContext.setAuthentication(createAuthenticationToken(getPortalUser()));
    }

    protected void asAnonymous() {
        securityContext.setAuthentication(createAnonymousToken());
    }

    protected void asUser(User user) {
        securityContext.setAuthentication(createAuthenticationToken(user));
    }
    
    protected boolean hasRole(User user, String authority) throws Exception {
        return userService.hasAuthority(user, authority);
    }

    public List<Event> getSortedEvents() {
        // The flush writes pending events to the database first, so that the query below sees
        // events created earlier in the same transaction.
        eventDAO.flush();

        List<Event> events = eventDAO.findAll(null);
        class EventComparator implements Comparator<Event> {
            public int compare(Event e1, Event e2) {
                return e1.getId().compareTo(e2.getId());
            }
        }

        // Events are sorted by ascending id, which makes the order stable for assertions whatever
        // order findAll returns.
        Collections.sort(events, new EventComparator());

        return events;
    }
    
    protected Tenant createTenantWithOwner() {
        // The creator and owner are left null, and the tenant takes the default registration
        // account type. The new user has a null password, empty phone and time zone, and the owner
        // profile. tenantService.createAccount receives both objects.
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), 
        		accountTypeDAO.getDefaultRegistrationAccountType(), 
        		null, randomAddress(), true, currencyValueDAO.findByCurrencyCode("USD"), null);

        User user = new User("ACME First", "ACME Last", VALID_EMAIL, "acmeuser", null,
                "", "", null, ownerProfile, getRootUser());

        // The service's tenant is returned, not the instance passed in.
        return tenantService.createAccount(tenant, user, null, null);
    }
  
}
