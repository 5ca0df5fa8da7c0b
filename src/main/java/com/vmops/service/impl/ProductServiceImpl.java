/*
 * Creates a product bound to a service instance and category, with its charges and mediation
 * rules, then saves it. The instance must exist and, when required, charges must be given; both
 * checks run before the product is touched. Mediation rules arrive as a JSON array of objects
 * naming a usage type of the instance's service and an operator, and all of them share one
 * conversion factor.
 */
package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceUsageType;
import com.vmops.persistence.ProductCategoryDAO;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.ProductService;

@Service
@Transactional
public class ProductServiceImpl implements ProductService {

    @Autowired
    private ProductDAO productDAO;

    @Autowired
    private ProductCategoryDAO productCategoryDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Override
    public Product createProduct(Product product, String serviceInstanceUuid, String categoryId,
            List<ProductCharge> productCharges, boolean requireCharges, BigDecimal conversionFactor,
            JSONArray mediationRules) {
        ServiceInstance instance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
        if (instance == null) {
            throw new IllegalArgumentException("No service instance " + serviceInstanceUuid);
        }
        // Null and empty charge lists are treated alike; with requireCharges false either is
        // accepted and no charge is added.
        if (requireCharges && (productCharges == null || productCharges.isEmpty())) {
            throw new IllegalArgumentException("The product has no charges");
        }
        product.setServiceInstance(instance);
        product.setCategory(productCategoryDAO.find(categoryId));
        if (productCharges != null) {
            for (ProductCharge charge : productCharges) {
                product.addCharge(charge);
            }
        }
        try {
            // mediationRules must be non-null; an empty array adds no rules.
            for (int i = 0; i < mediationRules.length(); i++) {
                // The elements may be JSON objects of another library: they are read from their text.
                JSONObject rule = new JSONObject(mediationRules.getString(i));
                // The constructed rule is not stored here, so any link to the product comes from
                // its constructor receiving the product; an unknown operator name makes valueOf
                // throw IllegalArgumentException.
                new MediationRule(product, getUsageType(instance, rule.getLong("usageTypeId")),
                        MediationRule.Operator.valueOf(rule.getString("operator")), conversionFactor);
            }
        } catch (JSONException e) {
            // A malformed element, or a missing or non-numeric usageTypeId or operator, ends
            // creation before the product is saved, though fields set above stay on the passed
            // product.
            throw new IllegalArgumentException("Invalid mediation rules " + mediationRules, e);
        }
        return productDAO.save(product);
    }

    /** The usage type of the instance's service with the id. */
    private ServiceUsageType getUsageType(ServiceInstance instance, long usageTypeId) {
        for (ServiceUsageType usageType : instance.getService().getServiceUsageTypes()) {
            if (usageType.getId() == usageTypeId) {
                return usageType;
            }
        }
        // An id that is not among the instance's service usage types rejects the whole product.
        throw new IllegalArgumentException("No usage type " + usageTypeId + " in the service of " + instance.getUuid());
    }
}
