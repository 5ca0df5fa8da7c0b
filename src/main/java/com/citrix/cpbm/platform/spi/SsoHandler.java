package com.citrix.cpbm.platform.spi;

/**
 * Signs portal users in to a service instance's own console.
 */
public interface SsoHandler {
}
