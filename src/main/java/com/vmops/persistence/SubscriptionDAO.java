package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;

public interface SubscriptionDAO extends GenericDAO<Subscription> {

    /**
     * The subscriptions in the state, of the tenant, user, service instance and bundle that are
     * given (null: any), by id. Pages count from 1; 0 means all.
     */
    List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state);
}
