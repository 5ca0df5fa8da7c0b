package com.vmops.service;

import java.math.BigDecimal;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;

import com.vmops.model.Product;
import com.vmops.model.ProductCharge;

/**
 * Products of service instances, each created with its charges and the mediation rules that
 * MediationStrategy applies to raw usage.
 */
public interface ProductService {

    /**
     * Creates the product of the service instance in the category, with its charges and one
     * mediation rule per element of mediationRules ({"usageTypeId": ..., "operator": ...}), each
     * with the conversion factor. With requireCharges a product without charges is refused.
     */
    Product createProduct(Product product, String serviceInstanceUuid, String categoryId,
            List<ProductCharge> productCharges, boolean requireCharges, BigDecimal conversionFactor,
            JSONArray mediationRules);
}
