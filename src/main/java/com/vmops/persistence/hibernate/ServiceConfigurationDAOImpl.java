/*
 * Finds the configuration entries whose targetType is a given service.
 */
package com.vmops.persistence.hibernate;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;
import com.vmops.persistence.ServiceConfigurationDAO;

@Repository
public class ServiceConfigurationDAOImpl extends GenericHibernateDAO<ServiceConfiguration> implements
        ServiceConfigurationDAO {

    @Override
    public List<ServiceConfiguration> findByTargetTypeId(Service service) {
        // The condition map holds one entry, equality of the targetType property with the service,
        // and no search params are passed.
        return findByCriteria(null, Collections.<String, Object> singletonMap("targetType", service));
    }
}
