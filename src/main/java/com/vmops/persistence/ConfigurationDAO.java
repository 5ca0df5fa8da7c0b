/*
 * Data access for configuration entries, adding a look-up by name.
 */
package com.vmops.persistence;

import com.vmops.model.Configuration;

public interface ConfigurationDAO extends GenericDAO<Configuration> {

    Configuration findByName(String name);
}
