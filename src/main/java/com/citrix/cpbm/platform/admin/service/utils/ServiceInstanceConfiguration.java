package com.citrix.cpbm.platform.admin.service.utils;

/**
 * The configuration a connector is started with for one service instance.
 */
public interface ServiceInstanceConfiguration {

    /**
     * Identifies the service instance the connector is started for.
     */
    String getInstanceUUID();
}
