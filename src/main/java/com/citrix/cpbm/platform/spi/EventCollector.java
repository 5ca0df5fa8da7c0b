package com.citrix.cpbm.platform.spi;

/**
 * Collects the events a service instance reports.
 */
public interface EventCollector {
}
