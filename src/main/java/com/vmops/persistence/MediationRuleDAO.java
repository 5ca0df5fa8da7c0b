package com.vmops.persistence;

import java.util.List;

import com.vmops.model.MediationRule;

/**
 * Adds the usage-type look-up to the GenericDAO operations.
 */
public interface MediationRuleDAO extends GenericDAO<MediationRule> {

    /** The rules of the products of the service instance that turn the usage type into units. */
    List<MediationRule> findByUsageType(String serviceInstanceUuid, String usageTypeName);
}
