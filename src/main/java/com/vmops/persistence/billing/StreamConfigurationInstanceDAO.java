package com.vmops.persistence.billing;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.vmops.persistence.GenericDAO;

public interface StreamConfigurationInstanceDAO extends GenericDAO<StreamConfigurationInstance> {

    /** The configuration of the named stream, or null. */
    StreamConfigurationInstance findByName(String name);
}
