package com.citrix.cpbm.platform.spi;

/**
 * Describes the resources a service instance offers.
 */
public interface MetadataRegistry {
}
