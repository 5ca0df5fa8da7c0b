/*
 * Tests tenant creation through TenantService with lifecycle mocks from the base class's
 * MockCloudInstance. prepareMock stubs the configuration UUID, allows account and user register
 * calls, and replays all four mocks. testTenantCreate runs as root, builds a tenant and owner user
 * with random names, and passes them to createAccount. It then checks that the tenant object it
 * built ended up with a nonzero id.
 */
package service;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;
import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import common.MockCloudInstance;
import common.ServiceTestsBase;

import java.util.Map;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class TenantServiceTest1 extends ServiceTestsBase{

    @Autowired
    private TenantService service;

    @Autowired
    private UserService userService;

     
    @Override
    public void prepareMock() {
        MockCloudInstance mock = getMockCloudInstance();
        AccountLifecycleHandler handler = mock.getAccountLifecycleHandler();
        CloudConnector connector = mock.getCloudConnector();
        UserLifecycleHandler userLifecycleHandler = mock.getUserLifecycleHandler();
        ServiceInstanceConfiguration sic = mock.getSic();
        EasyMock.expect(sic.getInstanceUUID()).andReturn("12345-786").anyTimes();
        // Register returns nothing, so the call is recorded here and expectLastCall().anyTimes()
        // lets it run any number of times after replay.
        userLifecycleHandler.register(EasyMock.anyObject(User.class));
        EasyMock.expectLastCall().anyTimes();
        handler.register(EasyMock.anyObject(Tenant.class), EasyMock.anyObject(Map.class));
        EasyMock.expectLastCall().anyTimes();
        EasyMock.replay(handler);
        EasyMock.replay(sic);
        EasyMock.replay(userLifecycleHandler);
        // All four mocks are replayed only after every expectation has been recorded.
        EasyMock.replay(connector);
    }

    @Test
    public void testTenantCreate() throws Exception {
        asRoot();
        Tenant tenant = createTenant(accountTypeDAO.getDefaultRegistrationAccountType());
        // The test passes only if createAccount left a nonzero id on the same tenant instance
        // built in createTenant.
        Assert.assertTrue(tenant.getId() != 0);
    }

    /**
     * The result of the overload is dropped, so this returns the tenant object it built rather
     * than the one the service returns.
     */
    private Tenant createTenant(AccountType type) {
        // Random suffixes in the tenant name and username avoid clashes with rows made in earlier
        // runs.
        Tenant tenant = new Tenant("Acme Corp " + random.nextInt(), type, null, randomAddress(), true,
                currencyValueDAO.findByCurrencyCode("USD"), null);
        User user = new User("test-cpbm", "user", "test@test.com", "testuser" + random.nextInt(), "passW0rd",
                "91-0000000000", "Asia/Kolkata", null, ownerProfile, getPortalUser());

        createTenant(tenant, null, user);
        return tenant;
    }

    private Tenant createTenant(Tenant tenant, String channelParam, User owner) {
        // The channel is null, the last argument is "4", and the service's tenant is returned.
        return service.createAccount(tenant, owner, channelParam, "4");
    }
}
