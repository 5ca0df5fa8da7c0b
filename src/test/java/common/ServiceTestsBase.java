package common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.hibernate.Hibernate;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.AclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.test.context.transaction.BeforeTransaction;
import org.springframework.test.util.ReflectionTestUtils;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory.ConnectorType;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.billing.BillingService;

/**
 * The base of the service tests: every test gets a new MockCloudInstance, the connector of every
 * cloud service instance, which the prepareMock hook records and replays, and a payment gateway
 * that completes charges of positive amounts and fails the others.
 */
public abstract class ServiceTestsBase extends TestsBase {

    @Autowired
    private MockConnectorUtilService mockConnectorUtilService;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private AclService aclService;

    @Autowired
    private AclCache aclCache;

    @Resource(name = "billingService")
    private BillingService billingService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    private MockCloudInstance mockCloudInstance;

    /**
     * Before each test's transaction: the base fixture set is loaded when the context starts, and
     * the ACLs cached by earlier tests, whose rows were rolled back, are dropped. Tests that load
     * data sets of their own override it.
     */
    @BeforeTransaction
    public void setUpDB() throws Exception {
        aclCache.clearCache();
    }

    @Before
    public void setUpMockCloudInstance() {
        // One mock serves every CLOUD service instance, so expectations recorded on it apply to
        // whichever uuid the code looks up.
        mockCloudInstance = new MockCloudInstance();
        Map<String, MockCloudInstance> instances = mockConnectorUtilService.getCloudTypeServiceInstanceMap();
        // Emptied first, so uuids registered by an earlier test do not keep pointing at that
        // test's mock.
        instances.clear();
        for (ServiceInstance instance : serviceInstanceDao.getServiceInstanceByType("CLOUD")) {
            instances.put(instance.getUuid(), mockCloudInstance);
        }
        // Called after the map is filled, so an override can record on getMockCloudInstance() and
        // replay it.
        prepareMock();
    }

    @Before
    public void setUpMockPaymentGateway() {
        MockOSSInstance gateway = new MockOSSInstance(PaymentGatewayService.class);
        // anyTimes accepts any number of charges, including none, so a test that never charges
        // still passes verification.
        EasyMock.expect(
                ((PaymentGatewayService) gateway.getConnector()).captureWithAuthorization(
                        EasyMock.anyObject(Tenant.class), EasyMock.anyObject(BigDecimal.class)))
                .andAnswer(new IAnswer<PaymentTransaction>() {
                    @Override
                    public PaymentTransaction answer() {
                        // Index 1 is the amount and 0 the tenant, in the order of the matchers
                        // above. An amount of 500 gives COMPLETED; 0 or -5 gives ERRORED.
                        BigDecimal amount = (BigDecimal) EasyMock.getCurrentArguments()[1];
                        PaymentTransaction transaction = new PaymentTransaction((Tenant) EasyMock
                                .getCurrentArguments()[0], 0, amount.signum() > 0 ? PaymentTransaction.State.COMPLETED
                                : PaymentTransaction.State.ERRORED, PaymentTransaction.Type.CHARGE);
                        transaction.setAmount(amount);
                        return transaction;
                    }
                }).anyTimes();
        // Replayed before it is registered, since a mock still in record state gives no answers.
        EasyMock.replay(gateway.getConnector());
        // The OSS map is keyed by connector type name, so this gateway replaces the one the
        // previous test put there.
        mockConnectorUtilService.getOssTypeServiceInstanceMap().put(ConnectorType.PAYMENT_GATEWAY.toString(), gateway);
    }

    /** Puts back the connector management a test may have replaced in the billing service. */
    @After
    public void restoreConnectorManagementService() throws Exception {
        // The field is set on the object behind the AOP proxies, which is the instance whose
        // methods the proxy calls.
        ReflectionTestUtils.setField(unwrapProxy(billingService), "connectorManagementService",
                connectorManagementService);
    }

    /**
     * Records and replays what the test expects of the mock cloud instance. By default nothing:
     * the mocks stay in record state, so the test allows no use of a cloud connector.
     */
    public void prepareMock() {
    }

    public MockCloudInstance getMockCloudInstance() {
        return mockCloudInstance;
    }

    /** The object behind the Spring AOP proxies of a bean. */
    protected Object unwrapProxy(Object bean) throws Exception {
        // Loops to peel nested proxies; a bean that is not a proxy comes back unchanged.
        while (AopUtils.isAopProxy(bean) && bean instanceof Advised) {
            bean = ((Advised) bean).getTargetSource().getTarget();
        }
        return bean;
    }

    protected List<Sid> getSids(User user) {
        return Collections.<Sid> singletonList(new PrincipalSid(user.getUsername()));
    }

    protected List<Sid> getSids(String authority) {
        return Collections.<Sid> singletonList(new GrantedAuthoritySid(authority));
    }

    /** Asserts that the ACL of the object grants each permission to the sids. */
    protected void assertGranted(Object domainObject, List<Sid> sids, Permission... permissions) {
        for (Permission permission : permissions) {
            // Each permission is checked on its own, so every one must be granted, not just any. A
            // missing ACL throws NotFoundException and fails the test.
            Assert.assertTrue(permission.getPattern(), aclService.readAclById(getObjectIdentity(domainObject))
                    .isGranted(Collections.singletonList(permission), sids, false));
        }
    }

    /** Asserts that the ACL of the object grants none of the permissions to the sids. */
    protected void assertNotGranted(Object domainObject, List<Sid> sids, Permission... permissions) {
        for (Permission permission : permissions) {
            try {
                Assert.assertFalse(permission.getPattern(), aclService.readAclById(getObjectIdentity(domainObject))
                        .isGranted(Collections.singletonList(permission), sids, false));
            } catch (NotFoundException e) {
                // neither an ACL nor an entry for the sids: not granted
            }
        }
    }

    private ObjectIdentity getObjectIdentity(Object domainObject) {
        // Hibernate.getClass yields the entity class for a lazily loaded object rather than its
        // proxy class. The id property must be Serializable.
        return new ObjectIdentityImpl(Hibernate.getClass(domainObject),
                (Serializable) new BeanWrapperImpl(domainObject).getPropertyValue("id"));
    }
}
