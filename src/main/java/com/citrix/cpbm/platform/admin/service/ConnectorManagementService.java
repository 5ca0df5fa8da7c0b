package com.citrix.cpbm.platform.admin.service;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountType;
import com.vmops.model.Service;
import com.vmops.model.ServiceInstance;
import com.vmops.service.exceptions.DuplicateValueForUniqueServiceConfigException;

/**
 * Registers services from their descriptors, keeps their instances and hands out the connectors of
 * the instances.
 */
public interface ConnectorManagementService {

    /** Registers the service the descriptor describes, as the bundle of that name and version. */
    ServiceResponse register(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion);

    /** Checks a descriptor against the registered service and, if it is an upgrade, applies it. */
    String validateServiceXml(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion,
            ServiceResponse response) throws ConnectorManagementServiceException;

    /** Saves a new instance and creates its quick products; the response tells how it went. */
    void addInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws Exception;

    /**
     * Checks like addInstance, but a duplicate unique value is thrown rather than only reported,
     * and a missing required value throws IllegalArgumentException. The instance's connector is
     * made anew when next asked for.
     */
    void updateInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws DuplicateValueForUniqueServiceConfigException;

    /** Adds or updates the account controls an account type sets on the instance. */
    boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance, boolean add,
            Map<String, String> accountControls) throws DuplicateValueForUniqueServiceConfigException;

    /** The connectors of the instances of the service with the uuid. */
    List<BaseConnector> getAllServiceInstances(String serviceUuid);

    /**
     * Same as the uuid overload, with the service's uuid.
     */
    List<BaseConnector> getAllServiceInstances(Service service);

    /** The connector of the instance with the uuid, or null. */
    BaseConnector getServiceInstance(String serviceInstanceUuid);

    /** The connector of the OSS instance of the category, or null. */
    BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType category);

    /** The connector of the OSS instance with the uuid, or null. */
    BaseConnector getOSSServiceInstance(String serviceInstanceUuid);

    /**
     * Instances of services of type CLOUD.
     */
    List<ServiceInstance> getCloudTypeServiceInstances();

    /**
     * Instances of services of type OSS.
     */
    List<ServiceInstance> getOSSTypeServiceInstances();
}
