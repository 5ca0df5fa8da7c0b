package com.vmops.service;

/**
 * The registry of the portal's API, which connector management keeps up to date; its operations
 * come with the API.
 */
public interface APIRegistryService {
}
