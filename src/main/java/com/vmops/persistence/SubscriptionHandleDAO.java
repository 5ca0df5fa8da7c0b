package com.vmops.persistence;

import java.util.List;

import com.vmops.model.SubscriptionHandle;

public interface SubscriptionHandleDAO extends GenericDAO<SubscriptionHandle> {

    /**
     * The handles of the resource of the type on the service instance, of every subscription: the
     * active ones first, then the newest first.
     */
    List<SubscriptionHandle> findByResource(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName);
}
