package com.vmops.internal.service;

import java.util.List;
import java.util.Map;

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

    /**
     * Stores changes to an existing subscription. New ones come from createSubscription, and
     * renewals from renewSubscription.
     */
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

    /**
     * Creates the user's subscription to the bundle, or a utility subscription (pay per use) if
     * the bundle is null, for a resource of the type on the service instance, with the resource's
     * configuration. A utility subscription is active at once; one to a bundle waits for its
     * resource to be provisioned. With validate, the instance's connector must accept it.
     *
     * @param quantity null for 1
     */
    Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean validate, boolean autoRenew, Integer quantity,
            Map<String, String> configuration);

    /**
     * The subscription, not terminated, that holds the resource of the type on the service
     * instance, by an active handle if there is one, else by its newest handle; or null.
     */
    Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName);
}
