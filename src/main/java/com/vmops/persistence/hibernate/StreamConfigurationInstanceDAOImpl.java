/*
 * Repository for stream configuration instances that adds a lookup of a single instance by its
 * name through the inherited findUnique.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.vmops.persistence.billing.StreamConfigurationInstanceDAO;

@Repository
public class StreamConfigurationInstanceDAOImpl extends GenericHibernateDAO<StreamConfigurationInstance> implements
        StreamConfigurationInstanceDAO {

    @Override
    public StreamConfigurationInstance findByName(String name) {
        return findUnique("name", name);
    }
}
