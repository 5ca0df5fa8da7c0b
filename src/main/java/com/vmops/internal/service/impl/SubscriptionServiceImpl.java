/*
 * Creates, finds and renews subscriptions of tenants to resource types on service instances.
 * createSubscription checks through getResourceType that the instance offers the requested type,
 * optionally lets the instance's cloud connector validate the draft, and only then saves it.
 * Renewal hands pricing to the invoice service and moves the renewal date forward. The remaining
 * methods look subscriptions up through the DAOs.
 */
package com.vmops.internal.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.vmops.internal.service.InvoiceService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Invoice;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.SubscriptionHandleDAO;
import com.vmops.service.DateTimeService;

@Service
@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

    @Autowired
    private InvoiceService invoiceService;

    @Autowired
    private SubscriptionHandleDAO subscriptionHandleDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public Subscription locateSubscriptionById(Long id) {
        return subscriptionDAO.find(id);
    }

    @Override
    public void updateSubscription(Subscription subscription) {
        subscriptionDAO.save(subscription);
    }

    @Override
    public ServiceResourceType getResourceType(String serviceUuid, String resourceTypeName) {
        // Linear search over the service's resource types with a case-sensitive name match; an
        // unknown service or name gives null.
        com.vmops.model.Service service = serviceDAO.getServiceByUuid(serviceUuid);
        if (service != null) {
            for (ServiceResourceType resourceType : service.getServiceResourceTypes()) {
                if (resourceType.getResourceTypeName().equals(resourceTypeName)) {
                    return resourceType;
                }
            }
        }
        return null;
    }

    @Override
    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state) {
        return subscriptionDAO.findAllSubscriptionsByState(tenant, user, serviceInstance, productBundle, page, perPage,
                state);
    }

    @Override
    public Subscription get(String uuid) {
        // The first row is returned if several share the uuid; none gives null.
        List<Subscription> subscriptions = subscriptionDAO.findByCriteria(null,
                Collections.<String, Object> singletonMap("uuid", uuid));
        return subscriptions.isEmpty() ? null : subscriptions.get(0);
    }

    @Override
    public List<Subscription> getSubscriptions(Tenant tenant) {
        return subscriptionDAO.findByCriteria(null, Collections.<String, Object> singletonMap("tenant", tenant));
    }

    @Override
    public Invoice renewSubscription(Subscription subscription, AccountStatement statement) {
        // The invoice's service end becomes the next renewal date, so the following renewal
        // continues from there. Neither the invoice nor the subscription is saved here.
        Invoice renewal = invoiceService.generateRenewalInvoice(subscription, statement);
        subscription.setNextRenewalDate(renewal.getServiceEndDate());
        return renewal;
    }

    @Override
    public Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean validate, boolean autoRenew, Integer quantity,
            Map<String, String> configuration) {
        ServiceInstance instance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
        // An unknown instance, or a resource type its service lacks, is rejected before anything
        // is built.
        if (instance == null || getResourceType(instance.getService().getUuid(), resourceTypeName) == null) {
            throw new IllegalArgumentException("No resource type " + resourceTypeName + " on service instance "
                    + serviceInstanceUuid);
        }
        // A null quantity means one unit.
        Subscription subscription = new Subscription(productBundle, quantity == null ? 1 : quantity, 1, autoRenew,
                user.getTenant(), null, user);
        subscription.setUser(user);
        subscription.setServiceInstance(instance);
        // The configuration map is kept on the subscription as a JSON string.
        subscription.setConfigurationData(JSONObject.fromObject(configuration).toString());
        // Without a product bundle the subscription is active at once, dated now; otherwise its
        // state stays as the constructor set it.
        if (productBundle == null) {
            subscription.setState(Subscription.State.ACTIVE);
            subscription.setActivationDate(dateTimeService.getCurrentDate());
        }
        // The instance's connector, used as a CloudConnector, checks the draft; a rejection throws
        // and nothing is saved.
        if (validate
                && !((CloudConnector) connectorManagementService.getServiceInstance(serviceInstanceUuid))
                        .getSubscriptionLifecycleHandler().validate(subscription)) {
            throw new IllegalArgumentException("Service instance " + serviceInstanceUuid
                    + " does not accept the subscription");
        }
        return subscriptionDAO.save(subscription);
    }

    @Override
    public Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName) {
        for (SubscriptionHandle handle : subscriptionHandleDAO.findByResource(resourceHandle, serviceInstanceUuid,
                resourceTypeName)) {
            // Terminated subscriptions are skipped; the first other one in DAO order is returned,
            // or null when there is none.
            if (handle.getSubscription().getState() != Subscription.State.TERMINATED) {
                return handle.getSubscription();
            }
        }
        return null;
    }
}
