package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Service;

public interface ServiceDAO extends GenericDAO<Service> {

    Service getServiceByUuid(String uuid);

    /** All services by id. */
    List<Service> getAllServices();

    /** The services of the type (CLOUD, OSS) by category. */
    List<Service> getServiceByType(String type);

    List<Service> getServiceByServiceName(String serviceName);

    List<Service> getAllServicesByCategory(String category);

    /** The distinct categories of the services of the type, sorted. */
    List<String> getAllCategories(String type);
}
