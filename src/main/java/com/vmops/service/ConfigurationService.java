/*
 * Finds configuration entries by a text name or a Names constant, and saves a changed one.
 */
package com.vmops.service;

import com.vmops.model.Configuration;
import com.vmops.portal.config.Configuration.Names;

public interface ConfigurationService {

    Configuration locateConfigurationByName(String name);

    Configuration locateConfigurationByName(Names name);

    void update(Configuration configuration);
}
