package com.vmops.internal.service;

import com.vmops.model.ServiceResourceType;

/**
 * Subscriptions of tenants to the resources of service instances.
 */
public interface SubscriptionService {

    /** The resource type of that name of the service, or null. */
    ServiceResourceType getResourceType(String serviceUuid, String resourceTypeName);
}
