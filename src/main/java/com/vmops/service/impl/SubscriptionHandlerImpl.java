/*
 * Maps usage records onto subscriptions across a run bracketed by preProcess, one or more map
 * calls, and postProcess. map gives each resource handle a subscription: a new one when the
 * resource has none, when its subscription is terminated and the connector validates it, or when
 * the handle no longer fits its subscription; displaced subscriptions are remembered in a shared
 * set. postProcess terminates the remembered subscriptions left with no active handle and empties
 * the set. The three methods synchronize on the bean because they share that set.
 */
package com.vmops.service.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.model.UsageData;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.User;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.SubscriptionHandleDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.SubscriptionHandler;
import com.vmops.service.UserService;

/**
 * Remembers, by id, the subscriptions resources left during the current run.
 */
@Service
@Transactional
public class SubscriptionHandlerImpl implements SubscriptionHandler {

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private SubscriptionHandleDAO subscriptionHandleDAO;

    @Autowired
    private UserService userService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Keeps insertion order; an id is added only when an active handle is deactivated.
     */
    private final Set<Long> left = new LinkedHashSet<Long>();

    @Override
    public synchronized void preProcess() {
        left.clear();
    }

    @Override
    public synchronized void map(List<UsageData> usageData) {
        for (UsageData usage : usageData) {
            // Records without a resource handle are skipped.
            if (usage.getResourceHandle() == null) {
                continue;
            }
            List<SubscriptionHandle> handles = subscriptionHandleDAO.findByResource(usage.getResourceHandle(),
                    usage.getServiceInstanceUuid(), usage.getResourceType());
            if (handles.isEmpty()) {
                subscribe(usage);
                continue;
            }
            // Only the first handle found for the resource is considered.
            SubscriptionHandle handle = handles.get(0);
            Subscription subscription = handle.getSubscription();
            if (subscription.getState() == Subscription.State.TERMINATED) {
                // A terminated subscription is never reused: a new one is made only when the
                // instance's lifecycle handler validates the old one, otherwise the record gets
                // none. The instance must be a CloudConnector or the cast throws
                // ClassCastException.
                if (((CloudConnector) connectorManagementService.getServiceInstance(usage.getServiceInstanceUuid()))
                        .getSubscriptionLifecycleHandler().validate(subscription)) {
                    subscribe(usage);
                }
                continue;
            }
            // An inactive handle is revived, with its deactivation details cleared, when its
            // subscription has no other active handle.
            if (!handle.isActive() && !subscription.hasActiveHandle()) {
                handle.setActive(true);
                handle.setDeactivatedAt(null);
                handle.setDeactivatedBy(null);
            }
            // Because && binds before ||, the handle is replaced when it is still inactive, or
            // when the subscription has a bundle and either this handle is not the subscription's
            // own handle or the bundle rejects the record's attributes.
            if (!handle.isActive() || subscription.getProductBundle() != null
                    && (handle != subscription.getHandle() || !subscription.getProductBundle().accepts(
                            usage.getAttributes()))) {
                // Only an active handle is deactivated and its subscription remembered; the record
                // then gets a fresh subscription either way.
                if (handle.isActive()) {
                    handle.setActive(false);
                    handle.setDeactivatedAt(dateTimeService.getCurrentDate());
                    handle.setDeactivatedBy(userService.getSystemUser(UserService.Handle.ROOT));
                    left.add(subscription.getId());
                }
                subscribe(usage);
            }
            // The existing subscription is updated whether or not anything changed.
            subscriptionService.updateSubscription(subscription);
        }
    }

    @Override
    public synchronized void postProcess() {
        for (Long id : left) {
            Subscription subscription = subscriptionDAO.find(id);
            // A remembered subscription that regained an active handle in a later record stays
            // alive.
            if (!subscription.hasActiveHandle()) {
                subscription.setState(Subscription.State.TERMINATED);
                subscriptionService.updateSubscription(subscription);
            }
        }
        // Emptied so that the next run starts with nothing remembered.
        left.clear();
    }

    /** Gives the record's resource a utility subscription of the record's user. */
    private void subscribe(UsageData usage) {
        User user = userService.getUserByParam("id", usage.getUserId(), false);
        Subscription subscription = subscriptionService.createSubscription(user, null, usage.getServiceInstanceUuid(),
                usage.getResourceType(), false, false, null, usage.getAttributes());
        // The new handle is built for the record's resource and attached before the update below.
        subscription.addHandle(new SubscriptionHandle(subscription, usage.getResourceHandle(), usage
                .getServiceInstanceUuid(), usage.getResourceType(), user));
        subscriptionService.updateSubscription(subscription);
    }
}
