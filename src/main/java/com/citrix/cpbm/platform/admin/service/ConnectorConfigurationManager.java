package com.citrix.cpbm.platform.admin.service;

import java.util.List;

import com.vmops.model.ServiceInstance;

/**
 * The configuration of the registered services and their instances.
 */
public interface ConnectorConfigurationManager {

    /** The uuids of the instances of the service with the uuid. */
    List<String> getServiceInstanceUUID(String serviceUuid);

    void updateServiceInstance(ServiceInstance serviceInstance);
}
