/*
 * Reads configuration entries by name, given either as a plain string or as a Names constant, and
 * saves changed entries through the configuration DAO.
 */
package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Configuration;
import com.vmops.persistence.ConfigurationDAO;
import com.vmops.portal.config.Configuration.Names;
import com.vmops.service.ConfigurationService;

@Service
@Transactional
public class ConfigurationServiceImpl implements ConfigurationService {

    @Autowired
    private ConfigurationDAO configurationDAO;

    @Override
    public Configuration locateConfigurationByName(String name) {
        return configurationDAO.findByName(name);
    }

    @Override
    public Configuration locateConfigurationByName(Names name) {
        // The enum overload reduces to the string look-up on the constant's getName value, so both
        // overloads find the same entry.
        return locateConfigurationByName(name.getName());
    }

    @Override
    public void update(Configuration configuration) {
        configurationDAO.save(configuration);
    }
}
