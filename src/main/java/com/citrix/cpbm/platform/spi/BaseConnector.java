package com.citrix.cpbm.platform.spi;

/**
 * What the connector of every service instance is: the portal reaches cloud platforms and OSS
 * systems (payment gateways, ticketing, ...) only through connectors.
 */
public interface BaseConnector {
}
