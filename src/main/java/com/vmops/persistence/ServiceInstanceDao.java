package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ServiceInstance;

public interface ServiceInstanceDao extends GenericDAO<ServiceInstance> {

    /** The instances whose service has the category and the type; a null argument does not filter. */
    List<ServiceInstance> getAllServiceInstances(String category, String type);

    /** The instances whose service has the type (CLOUD, OSS). */
    List<ServiceInstance> getServiceInstanceByType(String type);

    ServiceInstance getServiceInstance(String uuid);
}
