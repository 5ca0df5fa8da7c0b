/*
 * Integration tests for UserService, run against a database, with the cloud connector layer
 * replaced by EasyMock mocks from MockCloudInstance. Each test runs as the root user and builds
 * users through the helpers createTestUser and createTestUsers, which go through the real
 * createUserInTenant path and then empty the captured event list. The tests cover creation, the
 * ACL grants, lookup by id, username and email, listing and counting with search, paging and
 * letter-range filters, token verification, saves and updates, and service enablement. The mocks
 * are set up in prepareMock, and cleanup clears the ACL cache and the captured events after every
 * test.
 */
package service;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.Connector;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;
import com.vmops.event.PortalEvent;
import com.vmops.event.UserCreation;
import com.vmops.model.AccountType;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.persistence.EventDAO;
import com.vmops.persistence.TenantHandleDAO;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.NoSuchUserException;
import com.vmops.service.exceptions.TenantRequiredException;
import com.vmops.service.exceptions.UserAlreadyExistsException;
import com.vmops.service.exceptions.UserAuthorizationInvalidException;

import common.MockCloudInstance;
import common.ServiceTestsBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.commons.collections.CollectionUtils;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.EhCacheBasedAclCache;

public class UserServiceTest extends ServiceTestsBase {

	@Autowired
	UserService service;

	@Autowired
	TenantService tenantService;

	@Autowired
	EventDAO eventDAO;

	@Autowired
	TenantHandleDAO tenantHandleDAO;

	@Autowired
	EhCacheBasedAclCache aclCache;

	@Autowired
	protected ConnectorManagementService connectorManagementService;

	/**
	 * Service instance UUID used when enabling services for a tenant and when building handles; it
	 * is the same string the mocked configuration returns from getInstanceUUID.
	 */
	private String defaultServiceInstanceUuid = "003fa8ee-fba3-467f-a517-ed806dae8a87";
	/**
	 * Counter that makes the owner usernames in createTenant unique; it is pre-incremented, so the
	 * first owner is acmeuser2.
	 */
	private int count = 1;


	@Before
	public void createMockServiceInstance() {
		// Runs before every test so that each service call, and the helpers that create users and
		// tenants, run with root rights.
		asRoot();
	}

	@Override
	public void prepareMock() {
		// Records the expectations on the shared mocks and then switches them to replay. With
		// EasyMock, expectations only take effect if they are recorded before replay.
		MockCloudInstance mock = getMockCloudInstance();
		AccountLifecycleHandler handler = mock.getAccountLifecycleHandler();
		CloudConnector connector = mock.getCloudConnector();
		UserLifecycleHandler userLifecycleHandler = mock.getUserLifecycleHandler();
		ServiceInstanceConfiguration sic = mock.getSic();
		// Every lookup of the instance UUID returns the value held in defaultServiceInstanceUuid,
		// so handles built with that field match the mocked instance.
		EasyMock.expect(sic.getInstanceUUID()).andReturn("003fa8ee-fba3-467f-a517-ed806dae8a87").anyTimes();
		// Each void lifecycle call is made once in record mode with matchers, then widened with
		// anyTimes, so the service may call it any number of times with any arguments.
		userLifecycleHandler.register(EasyMock.anyObject(User.class));
		EasyMock.expectLastCall().anyTimes();
		userLifecycleHandler.update(EasyMock.anyObject(User.class));
		EasyMock.expectLastCall().anyTimes();
		handler.register(EasyMock.anyObject(Tenant.class), EasyMock.anyObject());
		EasyMock.expectLastCall().anyTimes();
		userLifecycleHandler.setControls(EasyMock.anyObject(User.class), EasyMock.anyObject());
		EasyMock.expectLastCall().anyTimes();
		// The account handler, configuration, user handler and connector are all switched to
		// replay. The connector has no recorded expectations.
		EasyMock.replay(handler);
		EasyMock.replay(sic);
		EasyMock.replay(userLifecycleHandler);
		EasyMock.replay(connector);
	}

	@After
	@Override
	public void cleanup() {
		// The ACL cache is cleared so grants cached in one test cannot affect the permission
		// checks in the next. The events are cleared so that event-count assertions start from
		// zero.
		aclCache.clearCache();
		eventListener.getEvents().clear();
	}

	/**
	 * Test method for
	 * {@link  UserService#createUserInTenant(User, Tenant)}
	 * .
	 * @throws Exception 
	 */
	@Test
	public void testCreateInTenant() throws Exception, UserAlreadyExistsException {
		// Built with the root user as creator and no profile. createUserInTenant is expected to
		// fill in the id, store the user and publish exactly one UserCreation event.
		User user = new User("Test", "User", "test@test.com", "testuser", "passW0rd", "91-9000000000", "Asia/Kolkata", null, null, getRootUser());
		service.createUserInTenant(user, getDefaultTenant());
		long id = user.getId();
		User found = userDAO.find(id);
		Assert.assertEquals(user.getFirstName(), found.getFirstName());
		Assert.assertEquals(user.getLastName(), found.getLastName());
		Assert.assertEquals(user.getEmail(), found.getEmail());
		Assert.assertEquals(user.getTenant(), found.getTenant());
		Assert.assertEquals(user.getPassword(), found.getPassword());
		// authenticate must accept the plain password that was given to the constructor, so
		// storing the user must keep it verifiable.
		Assert.assertTrue(found.authenticate("passW0rd"));
		// Exactly one event is expected, which relies on cleanup having cleared the events left by
		// the previous test.
		Assert.assertEquals(1, eventListener.getEvents().size());
		PortalEvent event = eventListener.getEvents().get(0);
		Assert.assertTrue(event.getPayload() instanceof UserCreation);
		Assert.assertEquals(user.getUsername(), ((UserCreation) event.getPayload()).getUsername());
		Assert.assertEquals(user, event.getSource());

		// The user gets READ and WRITE on its own record but not ADMINISTRATION or DELETE. The
		// ROLE_USER_CRUD authority holds all four permissions on it.
		assertGranted(user, getSids(user), BasePermission.READ, BasePermission.WRITE);
		assertNotGranted(user, getSids(user), BasePermission.ADMINISTRATION, BasePermission.DELETE);
		assertGranted(user, getSids("ROLE_USER_CRUD"), BasePermission.READ, BasePermission.WRITE, BasePermission.DELETE,
				BasePermission.ADMINISTRATION);

		try {
			// Creating the same user object a second time must be rejected with
			// UserAlreadyExistsException. Any other outcome reaches Assert.fail.
			service.createUserInTenant(user, getDefaultTenant());
			Assert.fail();
		} catch (UserAlreadyExistsException e) {
			// pass
		}
	}

	/**
	 * Test method for
	 * {@link  UserService#createUserInTenant(User, Tenant)}
	 * . .
	 * Tenant is not provided.
	 * @throws Exception 
	 */
	@Test(expected = TenantRequiredException.class)
	public void testCreateInNoTenant() throws Exception {
		asRoot();
		User user = new User("Test", "User", "test@test.com", "testuser", "passW0rd", "91-9000000000", "Asia/Kolkata", null, null, getRootUser());
		// A null tenant must throw TenantRequiredException, which the annotation expects.
		service.createUserInTenant(user, null);
	}

	@Test
	public void testDeleteUserInTenant() throws Exception {
	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test
	public void testLocateByUsernameByParam() throws Exception, NoSuchUserException {
		User user = createTestUser();
		// The username lookup ignores case, so "TeStUsEr" finds "testuser". It is not a prefix
		// match, since "TESTUSERNAME" only has the username as its prefix and still throws.
		User found = service.getUserByParam("username", "testuser", false);
		Assert.assertEquals(user, found);
		found = service.getUserByParam("username", "TeStUsEr", false);
		Assert.assertEquals(user, found);
		try {
			service.getUserByParam("username", "TESTUSERNAME", false);
			Assert.fail();
		} catch (NoSuchUserException e) {
			// pass
		}

	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test
	public void testlocateUserByParamMethod() throws Exception {
		User user = createTestUser();
		// Both values of the boolean flag give the same user for an existing username. The lookup
		// failure throws NoSuchUserException with the message "No such user".
		User found = service.getUserByParam("username", "testuser", true);
		Assert.assertEquals(user, found);
		found = service.getUserByParam("username", "TeStUsEr", false);
		Assert.assertEquals(user, found);
		try {
			service.getUserByParam("username", "TESTINGUSER", false);
			Assert.fail();
		} catch (NoSuchUserException e) {
			Assert.assertEquals(e.getMessage(), "No such user");
		}
	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test(expected = NoSuchUserException.class)
	public void testlocateUserByIdByParam() throws Exception, NoSuchUserException {
		User user = createTestUser();
		// A numeric id that exists resolves. A non-numeric id such as "TESTUSERID" must throw
		// NoSuchUserException, which satisfies the expected annotation, so Assert.fail is never
		// reached.
		User found = service.getUserByParam("id", Long.toString(user.getId()), true);
		Assert.assertEquals(user, found);
		service.getUserByParam("id", "TESTUSERID", true);
		Assert.fail();

	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test(expected = NoSuchUserException.class)
	public void testLocateByBadUsernameByParam() throws Exception {
		User user = createTestUser();
		// "estu" is a substring of "testuser" but is not accepted, which shows the username lookup
		// needs a whole match.
		User found = service.getUserByParam("username", "estu", false);
		Assert.assertEquals(user, found);
	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test(expected = NoSuchUserException.class)
	public void testLocateByBadUsername2ByParam() throws Exception {
		User user = createTestUser();
		User found = service.getUserByParam("username", "findthis", false);
		Assert.assertEquals(user, found);
	}

	/*
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test(expected = NoSuchUserException.class)
	public void testLocateByNullUsernameByParam() throws Exception {
		User user = createTestUser();
		// A null username must also give NoSuchUserException rather than some other error.
		User found = service.getUserByParam("username", null, false);
		Assert.assertEquals(user, found);
	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test
	public void testLocateByIdByParam() throws Exception {
		User user = createTestUser();
		long id = user.getId();
		// The id is passed as a decimal string, for example "57" for the Long 57, and is parsed by
		// the service.
		User found = service.getUserByParam("id", Long.toString(id), false);
		Assert.assertEquals(user, found);
	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test(expected = NoSuchUserException.class)
	public void testLocateByBadId() throws Exception {
		// Integer.MAX_VALUE is used as an id that the test expects no row to have, so the lookup
		// throws.
		User user = service.getUserByParam("id", Long.toString(Integer.MAX_VALUE), false);
		Assert.assertEquals(user, null);
	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test(expected = NoSuchUserException.class)
	public void testLocateByBadId1ByParam() throws Exception {
		// An id that cannot be parsed as a number throws NoSuchUserException.
		service.getUserByParam("id", "Garbage", false);
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListAllUsers() throws Exception {
		createTestUsers(10);
		// Page 0 with size 0 returns every user, matching userDAO.count(). Pages 1 and 2 with size
		// 5 must both be full, which holds because at least ten users exist.
		List<User> users = service.list(0, 0, null, null, false, null, null, null);
		Assert.assertEquals(userDAO.count(), users.size());
		users = service.list(1, 5, null, null, false, null, null, null);
		Assert.assertEquals(5, users.size());
		users = service.list(2, 5, null, null, false, null, null, null);
		Assert.assertEquals(5, users.size());
		users = service.list(0, 0, null, null, false, null, null, null);
		// The unpaged list must hold the same users as findAll, in any order.
		List<User> expected = userDAO.findAll(null);
		Assert.assertTrue(CollectionUtils.isEqualCollection(expected, users));
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test
	public void testVerifyAuthorization() throws Exception {
		User user = createTestUser();
		Assert.assertFalse(user.isEmailVerified());
		long genTime = System.currentTimeMillis();
		// The token depends on the generation time. The same genTime must be passed back to
		// verifyAuthorization, which also marks the email as verified.
		String auth = user.getAuthorization(genTime);
		User found = service.verifyAuthorization(user.getId(), auth, genTime);
		Assert.assertEquals(user, found);
		Assert.assertTrue(found.isEmailVerified());
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test
	public void testVerifyGenericAuthorization() throws Exception {
		User user = createTestUser();
		Assert.assertFalse(user.isEmailVerified());
		// A genTime of 0 is accepted even though 0 is far older than the 86400001 ms that fails
		// expiry below, so 0 is handled as a time-independent token.
		String auth = user.getAuthorization(0L);
		User found = service.verifyAuthorization(user.getId(), auth, 0L);
		Assert.assertEquals(user, found);
		Assert.assertTrue(found.isEmailVerified());
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test
	public void testVerifyAuthorizationAlmostExpiredAuthorization() throws Exception {
		User user = createTestUser();
		// 86399000 ms is one second less than 86400000 ms. Together with the expired test below,
		// this places the validity cutoff between these two ages.
		long genTime = System.currentTimeMillis() - 86399000L;
		String auth = user.getAuthorization(genTime);
		User found = service.verifyAuthorization(user.getId(), auth, genTime);
		Assert.assertEquals(user, found);
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test(expected = UserAuthorizationInvalidException.class)
	public void testVerifyAuthorizationBadAuthorization() throws Exception {
		User user = createTestUser();
		long genTime = System.currentTimeMillis();
		// A token string that was not produced by getAuthorization is rejected.
		service.verifyAuthorization(user.getId(), "garbage", genTime);
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test(expected = UserAuthorizationInvalidException.class)
	public void testVerifyAuthorizationBadGenTime() throws Exception {
		User user = createTestUser();
		long genTime = System.currentTimeMillis();
		String auth = user.getAuthorization(genTime);
		// A genuine token checked against a genTime that is off by 123456 ms is rejected, so the
		// time is part of what gets verified.
		service.verifyAuthorization(user.getId(), auth, genTime - 123456);
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test(expected = UserAuthorizationInvalidException.class)
	public void testVerifyAuthorizationExpiredAuthorization() throws Exception {
		User user = createTestUser();
		// 86400001 ms ago is one millisecond past 86400000 ms, and this must be rejected as
		// expired.
		long genTime = System.currentTimeMillis() - 86400001L;
		String auth = user.getAuthorization(genTime);
		service.verifyAuthorization(user.getId(), auth, genTime);
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test(expected = UserAuthorizationInvalidException.class)
	public void testVerifyAuthorizationDifferentAuthorization() throws Exception {
		User user = createTestUser();
		long genTime = System.currentTimeMillis();
		// User 2, which already exists in the test data, provides a valid token for a different
		// user. Checking it against the new user's id must fail.
		String auth = userDAO.find(2l).getAuthorization(genTime);
		service.verifyAuthorization(user.getId(), auth, genTime);
	}

	/**
	 * Test method for
	 * {@link  UserService#verifyAuthorization}
	 * .
	 */
	@Test(expected = UserAuthorizationInvalidException.class)
	public void testVerifyGenericAuthorizationDifferentAuthorization() throws Exception {
		User user = createTestUser();
		// The same cross-user check for the time-independent token built with genTime 0.
		String auth = userDAO.find(2l).getAuthorization(0);
		service.verifyAuthorization(user.getId(), auth, 0);
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListUsersInTenant() throws Exception {
		Tenant tenant = getDefaultTenant();
		createTestUsers(10);
		// The seventh argument takes the tenant id as a string and limits the results to that
		// tenant.
		List<User> users = service.list(0, 0, null, null, false, null, tenant.getId().toString(), null);
		for (User user : users) {
			Assert.assertEquals(user.getTenant(), tenant);
		}
	}

	/**
	 * Test method for
	 * {@link  UserService#save}
	 * .
	 */
	@Test
	public void testUserUpdate() throws Exception {
		User user = createTestUser();
		// The DAO is cleared before the edits, so the values asserted below have to come through
		// service.save.
		userDAO.clear();
		user.setFirstName("New");
		user.setPhone("123123");
		user.setEmail("new@new.com");
		service.save(user);
		User found = userDAO.find(user.getId());
		Assert.assertEquals(user.getFirstName(), found.getFirstName());
		Assert.assertEquals(user.getPhone(), found.getPhone());
		Assert.assertEquals(user.getEmail(), found.getEmail());
	}

	/**
	 * Test method for
	 * {@link  UserService#save}
	 * .
	 */
	@Test
	public void testUserUpdateNewAddress() throws Exception {
		User user = createTestUser();
		// Attaching an address that has not been stored yet and saving must give it a positive id,
		// and the stored user must point to that same address row.
		user.setAddress(randomAddress());
		service.save(user);
		User found = userDAO.find(user.getId());
		Assert.assertTrue(user.getAddress().getId() > 0);
		Assert.assertEquals(user.getAddress().getId(), found.getAddress().getId());
	}

	/**
	 * Test method for
	 * {@link  UserService#save}
	 * .
	 */
	@Test
	public void testUserUpdateBackAtCompanyLocation() throws Exception {

		// setup
		User user = new User("Test", "User", "test@FindThis.com", "testuser", "passW0rd", "91-9000000000", "Asia/Kolkata", null, null, getRootUser());
		user.setAddress(randomAddress());
		service.createUserInTenant(user, getDefaultTenant());
		User saved = service.getUserByParam("username", user.getUsername(), false);
		// Remembers the id of the address that was stored with the user so its row can be checked
		// after the next save.
		long addressId = saved.getAddress().getId();

		// user is back at company location
		service.save(user);
		// Flushes so that any delete or update caused by save reaches the database before the JDBC
		// check.
		userDAO.flush();
		User found = userDAO.find(user.getId());
		Assert.assertNotNull(found.getAddress());
		// the address row must still be there
		simpleJdbcTemplate.queryForLong("select id from addresses where id = ?", addressId);
	}

	/**
	 * Test method for
	 * {@link  UserService#save}
	 * .
	 */
	@Test
	public void testUserUpdateAddressUpdate() throws Exception {

		// setup
		User user = new User("Test", "User", "test@FindThis.com", "testuser", "passW0rd", "91-9000000000", "Asia/Kolkata", null, null, getRootUser());
		user.setAddress(randomAddress());
		service.createUserInTenant(user, getDefaultTenant());
		User saved = service.getUserByParam("username", user.getUsername(), false);
		// The city is changed on the object returned by the lookup while user is the one saved.
		// The assertion needs both to refer to the same stored address.
		saved.getAddress().setCity("NEWCITY");

		service.save(user);
		User found = userDAO.find(user.getId());
		Assert.assertEquals("NEWCITY", found.getAddress().getCity());
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListUserSearch() throws Exception {
		// nextInt(10) may return 0. In that case no users are created and the loop checks nothing.
		int rand = random.nextInt(10);
		createTestUsers(rand);
		// The search term "te" filters on the start of the username, and every result must begin
		// with "te".
		List<User> users = service.list(0, 0, "te", null, false, null, getDefaultTenant().getId().toString(), null);
		for (User user : users) {
			Assert.assertTrue(user.getUsername().matches("te.*"));
		}
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListUserSearchDifferentCase() throws Exception {
		int rand = random.nextInt(10);
		createTestUsers(rand);
		// The search ignores case, so the uppercase term "TE" still returns usernames that start
		// in any case.
		List<User> users = service.list(0, 0, "TE", null, false, null, getDefaultTenant().getId().toString(), null);
		for (User user : users) {
			Assert.assertTrue(user.getUsername().matches("[tT][eE].*"));
		}
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListUserSearchNoMatch() throws Exception {
		int rand = random.nextInt(10);
		createTestUsers(rand);
		// No username begins with "nom", so the result is empty.
		List<User> users = service.list(0, 0, "nom", null, false, null, getDefaultTenant().getId().toString(), null);
		Assert.assertEquals(0, users.size());
	}

	/**
	 * Test method for
	 * {@link  UserService#hasAuthority}
	 * .
	 */
	@Test
	public void testVerifyProfile() throws Exception {
		User user = createTestUser();
		
		Assert.assertNotNull(user.getProfile());
		// A user created with a null profile gets the profile named "User", which grants
		// ROLE_USER.
		Assert.assertEquals("User", user.getProfile().getName());
		Assert.assertTrue(service.hasAuthority(user, "ROLE_USER"));
	}

	/**
	 * Helper method to creat a test user.
	 * .
	 */
	private User createTestUser() {
		// Every call uses the same username and email, so a test can call it at most once. A
		// second call would hit UserAlreadyExistsException.
		User user = new User("Test", "User", "test@FindThis.com", "testuser", "passW0rd", "91-9000000000", "Asia/Kolkata", null, null, getRootUser());
		try {
			// A creation failure only prints a stack trace, and the user object is still returned.
			service.createUserInTenant(user, getDefaultTenant());
		} catch (TenantRequiredException e) {

			e.printStackTrace();
		} catch (UserAlreadyExistsException e) {

			e.printStackTrace();
		}
		// Clears the creation events so tests that count events only see their own.
		eventListener.getEvents().clear();
		return user;
	}

	/**
	 * Helper method to create a given number of test users.
	 * .
	 */
	private void createTestUsers(int number) {
		for (int i = 0; i < number; i++) {
			// The usernames are "test" followed by a random int, for example "test-42" or
			// "test17". Either way they begin with "t", which the letter-range tests rely on. The
			// email is built from the same value.
			String rand = "test" + random.nextInt();
			User user = new User("Test", "User", rand + "@findthis.com", rand, "passW0rd", "91-9000000000", "Asia/Kolkata", null, null, getRootUser());
			try {
				service.createUserInTenant(user, getDefaultTenant());
			} catch (TenantRequiredException e) {

				e.printStackTrace();
			} catch (UserAlreadyExistsException e) {

				e.printStackTrace();
			}
		}
		// Clears the events from every creation in one step.
		eventListener.getEvents().clear();
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListUsersInTenantPaginated() {
		Tenant tenant = getDefaultTenant();
		createTestUsers(10);
		// The last argument selects a letter range of usernames. "All" gives the ten new users
		// plus the one user already in the default tenant, which makes 11.
		List<User> users = service.list(0, 0, null, null, false, null, tenant.getId().toString(), "All");
		for (User user : users) {
			Assert.assertEquals(user.getTenant(), tenant);
		}
		//setup creates 1 user.
		Assert.assertEquals(11, users.size());
		int total_number_of_users = 0;

		//test alphabet A-D
		users = service.list(0, 0, null, null, false, null, tenant.getId().toString(), "A-D");
		for (User user : users) {
			Assert.assertEquals(user.getTenant(), tenant);
		}
		total_number_of_users += users.size();

		//test alphabet E-T
		users = service.list(0, 0, null, null, false, null, tenant.getId().toString(), "E-T");
		for (User user : users) {
			Assert.assertEquals(user.getTenant(), tenant);
		}
		total_number_of_users += users.size();

		//test alphabet U-Z
		users = service.list(0, 0, null, null, false, null, tenant.getId().toString(), "U-Z");
		for (User user : users) {
			Assert.assertEquals(user.getTenant(), tenant);
		}
		total_number_of_users += users.size();

		//test numbers 0-9
		users = service.list(0, 0, null, null, false, null, tenant.getId().toString(), "0-9");
		for (User user : users) {
			Assert.assertEquals(user.getTenant(), tenant);
		}
		total_number_of_users += users.size();

		Assert.assertEquals(11, total_number_of_users);
	}

	/**
	 * Test method for
	 * {@link  UserService#count}
	 * .
	 */
	@Test
	public void testCountOfUsersInTenant() {
		Tenant tenant = getDefaultTenant();
		createTestUsers(10);

		// This local count hides the field of the same name. The count takes the same filters as
		// list, without paging.
		int count = service.count(null, null, String.valueOf(tenant.getId()), "All");
		//setup creates 1 user.
		Assert.assertEquals(count, 11);

		//test alphabet A-D
		count = service.count(null, null, tenant.getId().toString(), "A-D");
		// All 11 users fall in E-T, because A-D, U-Z and 0-9 each count 0.
		Assert.assertEquals(count, 0);

		//test alphabet U-Z
		count = service.count(null, null, tenant.getId().toString(), "U-Z");
		Assert.assertEquals(count, 0);

		//test numbers 0-9
		count = service.count(null, null, tenant.getId().toString(), "0-9");
		Assert.assertEquals(count, 0);
	}

	/**
	 * Test method for
	 * {@link  UserService#count}
	 * .
	 */
	@Test
	public void testCount() {
		// Takes the counts across all tenants before creating users, so the checks are relative to
		// existing data.
		int origCount = service.count(null, null, null, "All");
		int origCountAD = service.count(null, null, null, "A-D");
		int origCountUZ = service.count(null, null, null, "U-Z");
		int origCount09 = service.count(null, null, null, "0-9");
		createTestUsers(10);
		int count = service.count(null, null, null, "All");
		// Adding ten users raises "All" by ten. The other ranges stay the same because every new
		// username begins with "t".
		Assert.assertEquals(count, origCount + 10);
		//test alphabet A-D
		count = service.count(null, null, null, "A-D");
		Assert.assertEquals(count, origCountAD + 0);

		//test alphabet U-Z
		count = service.count(null, null, null, "U-Z");
		Assert.assertEquals(count, origCountUZ + 0);

		//test numbers 0-9
		count = service.count(null, null, null, "0-9");
		Assert.assertEquals(count, origCount09 + 0);
	}

	/**
	 * Test method for
	 * {@link  UserService#list}
	 * .
	 */
	@Test
	public void testListSearchForPagination() {
		Tenant tenant = getDefaultTenant();
		// With six users matching "Test" and a page size of five, page 1 holds five and page 2
		// holds the remaining one, so pages are numbered from 1.
		createTestUsers(6);
		// the last page has one user only
		List<User> users = service.list(1, 5, "Test", null, false, null, tenant.getId().toString(), null);
		Assert.assertEquals(5, users.size());
		users = service.list(2, 5, "Test", null, false, null, tenant.getId().toString(), null);
		Assert.assertEquals(1, users.size());
	}

	/**
	 * Test method for
	 * {@link  UserService#update(User)
	 * .
	 */
	@Test
	public void testUpdate() {
		// Fetches a user from the test data by its UUID, changes it through update, then clears
		// the DAO so that the second get has to read the stored value.
		User user = service.get("2ee0d598-00c8-4e12-b307-1cab5305e867");
		user.setFirstName("Test Update");
		service.update(user);
		userDAO.clear();
		Assert.assertEquals(service.get("2ee0d598-00c8-4e12-b307-1cab5305e867").getFirstName(), "Test Update");
	}

	/**
	 * Test method for
	 * {@link  UserService#get}
	 * .
	 */
	@Test
	public void testgetUserByParam() throws NoSuchUserException {
		User user = createTestUser();
		// getParam yields a key that get resolves back to the same user. An unknown key throws
		// NoSuchUserException.
		User user1 = service.get(user.getParam());
		Assert.assertEquals(user, user1);
		try {
			service.get("TESTUSERPARAM");
			Assert.fail();
		} catch (NoSuchUserException e) {
		}
	}

	/**
	 * Test method for {@link UserService#refresh(User)
	 * in getUserByParam.
	 */
	@Test
	public void testrefreshByParam() {
		User user = createTestUser();
		// The password is changed only in memory before the lookup. After refresh, the assertion
		// requires user to have the same password as the copy returned by the lookup.
		user.setPassword("TEST123#");
		User user2 = service.getUserByParam("id", user.getId().toString(), false);
		service.refresh(user);
		Assert.assertEquals(user.getPassword(), user2.getPassword());
	}

	/**
	 * Test method for
	 * {@link  UserService#reload(User)
	 * .
	 */
	@Test
	public void testreload() {
		User user1 = createTestUser();
		// reload must return a user equal to the one passed in.
		User user2 = service.reload(user1);
		Assert.assertEquals(user1, user2);
	}

	/**
	 * Test method for
	 * {@link  UserService#activate(User)
	 * .
	 */
	@Test
	public void testactivate() {

		User user = getPortalUser();
		// The portal user is disabled in memory, and activate must enable it again on the same
		// object.
		user.setEnabled(false);
		service.activate(user);

		Assert.assertTrue(user.isEnabled());

	}

	@Test
	public void testconvertUserToRegular() {

		User user = createTestUser();

		// Only the trial flag setter is exercised here. No service method is called.
		user.setTrial(true);

		Assert.assertTrue(user.isTrial());

	}

	/**
	 * Test method for
	 * {@link  UserService#getUserByParam(String, String, boolean)
	 * .
	 */
	@Test
	public void testlocateUserByEmail() throws NoSuchUserException {
		User user = createTestUser();
		// Email lookup finds the user. An unknown email throws NoSuchUserException with the
		// message "No such user".
		User user1 = service.getUserByParam("email", user.getEmail(), false);
		Assert.assertEquals(user, user1);
		try {
			service.getUserByParam("email", "TESTsfdcId", false);
			Assert.fail();
		} catch (NoSuchUserException e) {
			Assert.assertEquals(e.getMessage(), new String("No such user"));
		}
	}


	/**
	 * Test method for 
	 * {@link  UserService#setupUserForCloudOps(User, Connector)
	 * .
	 */
	@Test
	public void testsetupUserForCloudOps() {
		User user = createTestUser();

		// setupUserForCloudOps is called once for each cloud-type service instance, each looked up
		// by UUID and cast to Connector. The assertion only checks that the list is not null, so
		// an empty list also passes.
		List<ServiceInstance> cloudTypeServiceInstances = connectorManagementService.getCloudTypeServiceInstances();
		for (ServiceInstance cloudTypeServiceInstance : cloudTypeServiceInstances) {
			service.setupUserForCloudOps(user, (Connector) connectorManagementService.getServiceInstance(cloudTypeServiceInstance.getUuid()));
		}

		Assert.assertNotNull(cloudTypeServiceInstances);
	}

	/**
	 * Test method to  test user details update
	 * 
	 */
	@Test
	public void testUpdateUser() {
		User user = createTestUser();
		userDAO.save(user);
		// updateUser takes the UUID and the new first name, last name, time zone, locale string
		// and phone, and returns the updated user.
		user = service.updateUser(user.getUuid(), "firstName", "lastName", "GMT", "en_US", "000-111");

		Assert.assertNotNull(user);
		Assert.assertEquals("firstName", user.getFirstName());
		Assert.assertEquals("lastName", user.getLastName());
		Assert.assertEquals("GMT", user.getTimeZone());
		// "en_US" is parsed into a Locale. getDisplayName uses the JVM's default locale, so this
		// expected text assumes an English default.
		Assert.assertEquals("English (United States)", user.getLocale().getDisplayName());
		Assert.assertEquals("000-111", user.getPhone());

	}

	@Test
	public void testAddUserHandle() {
		// User 2 comes from the test data. The handle count is read before and after adding one
		// handle with a single API key entry.
		User user = userDAO.find(2l);
		int noOfUserHandelBefore = user.getUserHandles().size();
		Map<String, String> apiCredentialMap = new LinkedHashMap<String, String>();
		apiCredentialMap.put("apiKey", "someapiKey");
		UserHandle userHandle = new UserHandle(user, "serviceInstanceUuid", apiCredentialMap, "");
		userHandle.setHandle("handle");
		userHandle.setUser(user);
		user.addHandle(userHandle);
		userDAO.merge(user);
		// The size is read from the same in-memory user after merge, so it reflects addHandle on
		// that object.
		int noOfUserHandelAfter = user.getUserHandles().size();
		Assert.assertEquals(noOfUserHandelAfter, noOfUserHandelBefore + 1);
	}

	/**
	 * creates a test tenant.
	 */
	private Tenant createTenant(Tenant tenant, String channelParam) {
		// The tenant is owned by root, and a new owner user is created with a unique "acmeuser"
		// name, no password and the owner profile. The tenant, the user and the channel are all
		// passed to createAccount.
		tenant.setOwner(getRootUser());
		User user = new User("ACME First", "ACME Last", "test@test.com", "acmeuser" + ++count, null, "", "", null, ownerProfile, getRootUser());
		return tenantService.createAccount(tenant, user, channelParam, null);
	}

	/*
	 * Helper method to create a random test tenant.
	 * 
	 */

	private Tenant createTenant(AccountType type) {
		// Builds a tenant with a random name, a random address and USD currency. The object passed
		// in is returned, not the value that createAccount returns.
		final Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), type, null, randomAddress(), true,
				currencyValueDAO.findByCurrencyCode("USD"), null);
		createTenant(tenant, null);
		return tenant;
	}

	/**
	 * Test method for
	 * {@link  UserService#enableServices(Tenant, User)
	 * .
	 */
	@Test
	public void testEnableServiceForUser() throws IllegalArgumentException {
		TenantHandle tenantHandle = new TenantHandle();
		UserHandle userHandle = new UserHandle();

		// Creates a fresh tenant with an enabled owner. The tenant is enabled for the default
		// service instance, and a second enabled user gets a handle for it.
		final Tenant tenant = createTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		final User user = createTestUserInTenant(tenant);
		user.setEnabled(true);
		userDAO.save(user);
		// Clears the events from tenant and user creation before the service calls under test.
		eventListener.clear();

		tenantService.setOwner(tenant, user);

		tenantHandle.setApiCredentials(new HashMap<String, String>());
		tenantHandle.setData("test tenant Data");
		tenantHandle.setServiceInstanceId(defaultServiceInstanceUuid);
		tenantHandle.setTenant(tenant);

		tenantService.enableServiceForTenant(tenant, defaultServiceInstanceUuid, null);

		User user1 = createTestUserInTenant(tenant);
		user1.setEnabled(true);
		userDAO.save(user1);

		userHandle.setApiCredentials(new HashMap<String, String>());
		userHandle.setData("test User Data ");
		userHandle.setServiceInstanceUuid(defaultServiceInstanceUuid);
		userHandle.setUser(user1);

		// Both handles are stored and then put into the tenant's and the owner's handle sets
		// before enableServices runs.
		tenantHandle = tenantHandleDAO.save(tenantHandle);
		userHandle = userHandleDAO.save(userHandle);

		Set<TenantHandle> th = new HashSet<TenantHandle>();
		th.add(tenantHandle);
		Set<UserHandle> uh = new HashSet<UserHandle>();
		uh.add(userHandle);
		tenant.setTenantHandles(th);
		user.setUserHandles(uh);

		// For this setup enableServices is expected to return an empty map, so nothing is reported
		// as newly enabled.
		final Map<String, Boolean> result = userService.enableServices(tenant, user);

		Assert.assertEquals(0, result.size());
	}

	@Test
	public void testEnableServiceForUserNotSubscribedYet() throws IllegalArgumentException {

		TenantHandle tenantHandle = new TenantHandle();

		final Tenant tenant = createTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		final User user = createTestUserInTenant(tenant);
		user.setEnabled(true);
		userDAO.save(user);
		eventListener.clear();

		tenantService.setOwner(tenant, user);

		// The second user is enabled but has no user handle, while the tenant has a handle and is
		// set to ACTIVE.
		final User user1 = createTestUserInTenant(tenant);
		user1.setEnabled(true);
		userDAO.save(user1);

		tenantHandle.setApiCredentials(new HashMap<String, String>());
		tenantHandle.setData("test tenant Data");
		tenantHandle.setServiceInstanceId(defaultServiceInstanceUuid);
		tenantHandle.setTenant(tenant);

		tenantHandle = tenantHandleDAO.save(tenantHandle);

		Set<TenantHandle> th = new HashSet<TenantHandle>();
		th.add(tenantHandle);

		tenant.setTenantHandles(th);
		tenant.setState(Tenant.State.ACTIVE);
		// For this user enableServices is expected to return one entry, for the tenant's single
		// service instance, with the value TRUE.
		final Map<String, Boolean> result = userService.enableServices(tenant, user1);

		Assert.assertEquals(1, result.size());

		// The map key is read by iteration, so the test does not depend on the key's value.
		final String instancename = result.keySet().iterator().next();

		Assert.assertEquals(Boolean.TRUE, result.get(instancename));
	}

	@Test
	public void testEnableServiceForUserUserDisabled() throws IllegalArgumentException {

		TenantHandle tenantHandle = new TenantHandle();

		final Tenant tenant = createTenant(accountTypeDAO.getDefaultRegistrationAccountType());
		final User user = createTestUserInTenant(tenant);
		eventListener.clear();

		tenantService.setOwner(tenant, user);

		// Neither user is enabled here, and the tenant state is not set before the call.
		final User user1 = createTestUserInTenant(tenant);

		tenantHandle.setApiCredentials(new HashMap<String, String>());
		tenantHandle.setData("test tenant Data");
		tenantHandle.setServiceInstanceId(defaultServiceInstanceUuid);
		tenantHandle.setTenant(tenant);

		tenantHandle = tenantHandleDAO.save(tenantHandle);

		Set<TenantHandle> th = new HashSet<TenantHandle>();
		th.add(tenantHandle);

		tenant.setTenantHandles(th);
		// With the user left disabled, enableServices is expected to return an empty map even
		// though the tenant has a handle.
		final Map<String, Boolean> result = userService.enableServices(tenant, user1);

		Assert.assertEquals(0, result.size());

	}

}
