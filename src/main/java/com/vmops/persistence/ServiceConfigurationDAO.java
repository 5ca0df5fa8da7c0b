/*
 * Persistence of service configurations, adding one query that takes a Service object rather than
 * an id.
 */
package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;

public interface ServiceConfigurationDAO extends GenericDAO<ServiceConfiguration> {

    /** The settings of the service. */
    List<ServiceConfiguration> findByTargetTypeId(Service service);
}
