package com.vmops.internal.service;

import java.util.List;

import com.citrix.cpbm.platform.model.UsageData;

/**
 * Raw usage from the service instances.
 */
public interface UsageService {

    /**
     * The usage the usage collector of each cloud service instance recorded since it was last
     * asked, each record marked with its instance.
     */
    List<UsageData> getAllUsageData();
}
