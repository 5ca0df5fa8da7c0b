/*
 * Builds one set of EasyMock mocks for a cloud connector and its collaborators, such as handlers,
 * collectors, the registry, the view resolver and the configuration. The connector mock is
 * recorded to return those same collaborator mocks, so code that walks from the connector reaches
 * the objects a test can also get from the getters. The recorded expectations only take effect
 * after a caller switches the mocks to replay mode.
 */
package common;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.EventCollector;
import com.citrix.cpbm.platform.spi.MetadataRegistry;
import com.citrix.cpbm.platform.spi.SsoHandler;
import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.citrix.cpbm.platform.spi.UsageCollector;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;
import com.citrix.cpbm.platform.spi.View;
import com.citrix.cpbm.platform.spi.ViewResolver;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import org.easymock.EasyMock;

public class MockCloudInstance  {
    
    private CloudConnector cloudConnector;
    private MetadataRegistry metadataRegistry;
    private EventCollector eventCollector;
    private SubscriptionLifecycleHandler subscriptionLifecycleHandler;
    private UsageCollector usageCollector;
    private ViewResolver viewResolver;
    private SsoHandler ssoHandler;
    private AccountLifecycleHandler accountLifecycleHandler;
    private UserLifecycleHandler userLifecycleHandler;
    private ServiceInstanceConfiguration sic;
    /**
     * The same View object is returned for both user and account settings views, so tests can
     * compare against it by identity.
     */
    private View view = new View("view", "http://www.google.com", View.ViewMode.IFRAME );
    
    /**
     * createMock gives default mocks, which throw on any call that was not recorded.
     * initializeMocks must run after every field is assigned, because the connector's expectations
     * return these field values.
     */
    public MockCloudInstance() {
        cloudConnector = EasyMock.createMock(CloudConnector.class);
        metadataRegistry = EasyMock.createMock(MetadataRegistry.class);
        eventCollector = EasyMock.createMock(EventCollector.class);
        subscriptionLifecycleHandler = EasyMock.createMock(SubscriptionLifecycleHandler.class);
        usageCollector = EasyMock.createMock(UsageCollector.class);
        viewResolver = EasyMock.createMock(ViewResolver.class);
        accountLifecycleHandler = EasyMock.createMock(AccountLifecycleHandler.class);
        userLifecycleHandler = EasyMock.createMock(UserLifecycleHandler.class);
        sic = EasyMock.createMock(ServiceInstanceConfiguration.class);
        ssoHandler = EasyMock.createMock(SsoHandler.class);
        initializeMocks();
    }
    
    public CloudConnector getCloudConnector() {
        return cloudConnector;
    }

    public MetadataRegistry getMetadataRegistry() {
        return metadataRegistry;
    }

    public EventCollector getEventCollector() {
        return eventCollector;
    }

    public SubscriptionLifecycleHandler getSubscriptionLifecycleHandler() {
        return subscriptionLifecycleHandler;
    }

    public UsageCollector getUsageCollector() {
        return usageCollector;
    }
    
    public ViewResolver getViewResolver() {
        return viewResolver;
    }
    
    public AccountLifecycleHandler getAccountLifecycleHandler() {
        return accountLifecycleHandler;
    }

    public UserLifecycleHandler getUserLifecycleHandler() {
        return userLifecycleHandler;
    }
    
    
    public SsoHandler getSsoHandler() {
		return ssoHandler;
	}

	/**
	 * Replacing the handler changes only what getSsoHandler returns. The connector's getSSOHandler
	 * expectation was recorded in the constructor, so it still returns the original mock.
	 */
	public void setSsoHandler(SsoHandler ssoHandler) {
		this.ssoHandler = ssoHandler;
	}

	public ServiceInstanceConfiguration getSic() {
        return sic;
    }

    /**
     * Each expectation uses anyTimes, so the calls may happen zero or more times without failing
     * verification. The two resolver expectations match any User or Tenant argument.
     */
    private void initializeMocks() {
        EasyMock.expect(cloudConnector.getAccountLifeCycleHandler()).andReturn(accountLifecycleHandler).anyTimes();
        EasyMock.expect(cloudConnector.getEventCollector()).andReturn(eventCollector).anyTimes();
        EasyMock.expect(cloudConnector.getMetadataRegistry()).andReturn(metadataRegistry).anyTimes();
        EasyMock.expect(cloudConnector.getSubscriptionLifecycleHandler()).andReturn(subscriptionLifecycleHandler).anyTimes();
        EasyMock.expect(cloudConnector.getUsageCollector()).andReturn(usageCollector).anyTimes();
        EasyMock.expect(cloudConnector.getUserLifeCycleHandler()).andReturn(userLifecycleHandler).anyTimes();
        EasyMock.expect(cloudConnector.getServiceInstanceConfiguration()).andReturn(sic).anyTimes();
        EasyMock.expect(cloudConnector.getViewResolver()).andReturn(viewResolver).anyTimes();
        EasyMock.expect(cloudConnector.getServiceInstanceUUID()).andReturn("1111111").anyTimes();
        EasyMock.expect(viewResolver.resolveUserSettingsView(EasyMock.anyObject(User.class))).andReturn(view).anyTimes();
        EasyMock.expect(cloudConnector.getSSOHandler()).andReturn(ssoHandler).anyTimes();
        EasyMock.expect(viewResolver.resolveAccountSettingsView(EasyMock.anyObject(Tenant.class))).andReturn(view).anyTimes();
        
     
    }

}
