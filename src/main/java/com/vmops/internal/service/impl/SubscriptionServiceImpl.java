package com.vmops.internal.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.ServiceResourceType;
import com.vmops.persistence.ServiceDAO;

@Service
@Transactional
public class SubscriptionServiceImpl implements SubscriptionService {

    @Autowired
    private ServiceDAO serviceDAO;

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
}
