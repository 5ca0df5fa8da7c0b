package com.citrix.cpbm.platform.spi;

/**
 * The connector of a service instance that provisions accounts and users.
 */
public interface Connector extends BaseConnector {
}
