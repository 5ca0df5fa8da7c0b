/*
 * Reads and writes service and instance configuration through ServiceDAO and ServiceInstanceDao,
 * and returns new lists that callers may change. Unknown service uuids give empty results. The
 * exceptions are getService and getServiceConfigurationMetaData, which throw
 * ConnectorManagementServiceException.
 */
package com.citrix.cpbm.platform.admin.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceInstanceConfigurer;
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
        // An unknown service uuid gives an empty list rather than an error.
        if (service != null) {
            // Instances are found by matching their service property to the loaded service object.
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

    @Override
    public List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance serviceInstance,
            ServiceInstanceConfigurer configurer) {
        // A fresh list of the instance's own config objects, so adding to the list does not touch
        // the instance, while setting an element's value does. A null configurer keeps every
        // config; otherwise equals decides, and configs of another account type are left out.
        List<ServiceInstanceConfig> configs = new ArrayList<ServiceInstanceConfig>();
        for (ServiceInstanceConfig config : serviceInstance.getServiceInstanceConfig()) {
            if (configurer == null || configurer.equals(config.getServiceInstanceConfigurer())) {
                configs.add(config);
            }
        }
        return configs;
    }

    @Override
    public com.vmops.model.Service getService(String serviceUuid) throws ConnectorManagementServiceException {
        com.vmops.model.Service service = serviceDAO.getServiceByUuid(serviceUuid);
        // Unlike getServiceInstanceUUID, an unknown uuid is an error here.
        if (service == null) {
            throw new ConnectorManagementServiceException("No service is registered with the uuid " + serviceUuid);
        }
        return service;
    }

    @Override
    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUuid)
            throws ConnectorManagementServiceException {
        // Goes through getService, so an unknown uuid throws instead of failing on a null service.
        return getService(serviceUuid).getServiceConfigurationMetadata();
    }

    @Override
    public List<com.vmops.model.Service> getAllServicesByType(String type) {
        return serviceDAO.getServiceByType(type);
    }

    @Override
    public List<String> getServiceUUIDs() {
        List<String> uuids = new ArrayList<String>();
        for (com.vmops.model.Service service : serviceDAO.getAllServices()) {
            uuids.add(service.getUuid());
        }
        return uuids;
    }
}
