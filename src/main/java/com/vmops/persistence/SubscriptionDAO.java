package com.vmops.persistence;

import com.vmops.model.Subscription;

public interface SubscriptionDAO extends GenericDAO<Subscription> {
}
