package com.vmops.internal.service;

import java.util.List;

import com.vmops.model.Invoice;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;

/**
 * Subscriptions of tenants to the resources of service instances.
 */
public interface SubscriptionService {

    /** The subscription of that id, or null. */
    Subscription locateSubscriptionById(Long id);

    void updateSubscription(Subscription subscription);

    /** The resource type of that name of the service, or null. */
    ServiceResourceType getResourceType(String serviceUuid, String resourceTypeName);

    /**
     * The subscriptions in the state, of the tenant, user, service instance and bundle that are
     * given (null: any). Pages count from 1; 0 means all.
     */
    List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state);

    /** The subscription of that uuid, or null. */
    Subscription get(String uuid);

    /** Every subscription of the tenant. */
    List<Subscription> getSubscriptions(Tenant tenant);

    /**
     * Renews the subscription from the statement's period for the next period: the subscription is
     * next renewed when that period ends.
     *
     * @return the renewal invoice, not yet on the statement
     */
    Invoice renewSubscription(Subscription subscription, AccountStatement statement);
}
