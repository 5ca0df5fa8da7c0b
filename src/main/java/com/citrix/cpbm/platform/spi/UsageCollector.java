package com.citrix.cpbm.platform.spi;

/**
 * Collects the usage a service instance records.
 */
public interface UsageCollector {
}
