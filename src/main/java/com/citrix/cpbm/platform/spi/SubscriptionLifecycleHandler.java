package com.citrix.cpbm.platform.spi;

/**
 * Provisions and releases the resources of subscriptions on a service instance.
 */
public interface SubscriptionLifecycleHandler {
}
