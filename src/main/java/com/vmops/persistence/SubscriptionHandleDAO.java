package com.vmops.persistence;

import com.vmops.model.SubscriptionHandle;

public interface SubscriptionHandleDAO extends GenericDAO<SubscriptionHandle> {
}
