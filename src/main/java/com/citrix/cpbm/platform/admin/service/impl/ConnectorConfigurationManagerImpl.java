package com.citrix.cpbm.platform.admin.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.vmops.model.ServiceInstance;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;

@Service
@Transactional
public class ConnectorConfigurationManagerImpl implements ConnectorConfigurationManager {

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Override
    public List<String> getServiceInstanceUUID(String serviceUuid) {
        List<String> uuids = new ArrayList<String>();
        com.vmops.model.Service service = serviceDAO.getServiceByUuid(serviceUuid);
        if (service != null) {
            for (ServiceInstance instance : serviceInstanceDao.findByCriteria(null,
                    Collections.<String, Object> singletonMap("service", service))) {
                uuids.add(instance.getUuid());
            }
        }
        return uuids;
    }

    @Override
    public void updateServiceInstance(ServiceInstance serviceInstance) {
        serviceInstanceDao.merge(serviceInstance);
    }
}
