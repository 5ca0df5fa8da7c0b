package com.vmops.internal.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.SubscriptionDAO;

@Service
@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private SubscriptionDAO subscriptionDAO;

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
}
