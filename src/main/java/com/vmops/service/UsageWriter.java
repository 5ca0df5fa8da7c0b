package com.vmops.service;

import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;

/**
 * Stores mediated usage as daily usage rows: one row per tenant, user, product, subscription,
 * billing period and day.
 */
public interface UsageWriter {

    /** Reads the latest row of each running total from the database, before writing. */
    void preProcess();

    /**
     * Adds the product usage to the row of its day (the day the record ends), or else to a new row
     * whose billing period usage continues the running total of the latest row before it and which
     * keeps that row's free usage (0 for a first row).
     */
    void write(Map<UsageData, List<ProductUsageData>> productUsageData);
}
