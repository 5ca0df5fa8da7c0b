package com.citrix.cpbm.platform.spi;

import java.util.List;

import com.citrix.cpbm.platform.model.UsageData;

/**
 * Collects the usage a service instance records.
 */
public interface UsageCollector {

    /** The usage recorded since the previous call. */
    List<UsageData> getUsageData();
}
