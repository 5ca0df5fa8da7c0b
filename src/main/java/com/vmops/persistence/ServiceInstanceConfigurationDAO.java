/*
 * Persistence of service instance configs; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence;

import com.vmops.model.ServiceInstanceConfig;

public interface ServiceInstanceConfigurationDAO extends GenericDAO<ServiceInstanceConfig> {
}
