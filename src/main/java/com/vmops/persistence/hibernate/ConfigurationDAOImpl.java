/*
 * Hibernate persistence for configuration entries, adding a look-up by name that yields null when
 * no entry has that name.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Configuration;
import com.vmops.persistence.ConfigurationDAO;

@Repository
public class ConfigurationDAOImpl extends GenericHibernateDAO<Configuration> implements ConfigurationDAO {

    @Override
    public Configuration findByName(String name) {
        return findUnique("name", name);
    }
}
