package com.citrix.cpbm.platform.admin.service;

import java.util.List;
import java.util.Set;

import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceInstanceConfigurer;

/**
 * The configuration of the registered services and their instances.
 */
public interface ConnectorConfigurationManager {

    /** The uuids of the instances of the service with the uuid. */
    List<String> getServiceInstanceUUID(String serviceUuid);

    /**
     * Merges the instance into the stored one. ConnectorManagementServiceImpl calls it only after
     * the instance's configurations pass their checks.
     */
    void updateServiceInstance(ServiceInstance serviceInstance);

    /**
     * The configurations the instance holds (the same objects) that the configurer (the service or
     * an account type) sets; all of them for a null configurer.
     */
    List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance serviceInstance,
            ServiceInstanceConfigurer configurer);

    /** The registered service with the uuid. */
    Service getService(String serviceUuid) throws ConnectorManagementServiceException;

    /** The properties the instances of the service with the uuid are configured with. */
    Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUuid)
            throws ConnectorManagementServiceException;

    /** The services of the type (CLOUD, OSS). */
    List<Service> getAllServicesByType(String type);

    /** The uuids of all registered services. */
    List<String> getServiceUUIDs();
}
