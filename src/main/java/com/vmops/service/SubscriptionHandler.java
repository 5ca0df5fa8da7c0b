package com.vmops.service;

import java.util.List;

import com.citrix.cpbm.platform.model.UsageData;

/**
 * Keeps subscriptions in line with the resources usage is reported for, in runs of preProcess, map
 * (any number of times) and postProcess.
 */
public interface SubscriptionHandler {

    /** Starts a run. */
    void preProcess();

    /**
     * For each record with a resource handle: a resource no subscription holds gets a utility
     * subscription of the record's user; so does the resource of a terminated subscription if the
     * service instance still provides it (SubscriptionLifecycleHandler.validate). A detached
     * resource is attached again to a subscription left without an active resource. A resource its
     * subscription does not cover (its bundle refuses the resource's attributes, or it is not the
     * bundle's own resource) is detached from it and gets a utility subscription.
     */
    void map(List<UsageData> usageData);

    /**
     * Ends a run: the subscriptions resources left during the run that hold no active resource are
     * terminated.
     */
    void postProcess();
}
