package com.citrix.cpbm.platform.spi;

import com.vmops.model.Subscription;

/**
 * Provisions and releases the resources of subscriptions on a service instance.
 */
public interface SubscriptionLifecycleHandler {

    /** Whether the instance still provides the subscription's resources. */
    boolean validate(Subscription subscription);
}
