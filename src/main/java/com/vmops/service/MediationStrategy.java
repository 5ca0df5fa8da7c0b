package com.vmops.service;

import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;

/**
 * Turns raw usage into units of products by the mediation rules of the products.
 */
public interface MediationStrategy {

    /**
     * The product usage of each record: for each product of the record's service instance with
     * rules for the record's usage type, the raw number times each rule's conversion factor, added
     * or subtracted; in the tenant's current billing period and under the subscription that holds
     * the record's resource, if any.
     */
    Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData);
}
