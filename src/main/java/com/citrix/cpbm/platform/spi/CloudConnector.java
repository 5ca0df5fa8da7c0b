package com.citrix.cpbm.platform.spi;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

/**
 * The connector of a cloud service instance: it hands out the handlers of each part of the
 * instance's life cycle.
 */
public interface CloudConnector extends Connector {

    /**
     * The handler this connector uses to provision tenant accounts on its instance.
     */
    AccountLifecycleHandler getAccountLifeCycleHandler();

    UserLifecycleHandler getUserLifeCycleHandler();

    SubscriptionLifecycleHandler getSubscriptionLifecycleHandler();

    EventCollector getEventCollector();

    /**
     * UsageService asks this collector of each cloud instance for the usage recorded since the
     * previous call.
     */
    UsageCollector getUsageCollector();

    MetadataRegistry getMetadataRegistry();

    ViewResolver getViewResolver();

    SsoHandler getSSOHandler();

    ServiceInstanceConfiguration getServiceInstanceConfiguration();

    String getServiceInstanceUUID();
}
