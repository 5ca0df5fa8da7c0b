/*
 * Looks up the mediation rules that apply to one usage type of one service instance, through an
 * HQL query run by the inherited findByQuery.
 */
package com.vmops.persistence.hibernate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.vmops.model.MediationRule;
import com.vmops.persistence.MediationRuleDAO;

@Repository
public class MediationRuleDAOImpl extends GenericHibernateDAO<MediationRule> implements MediationRuleDAO {

    @Override
    public List<MediationRule> findByUsageType(String serviceInstanceUuid, String usageTypeName) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("uuid", serviceInstanceUuid);
        parameters.put("usageTypeName", usageTypeName);
        // Both values are compared with equality, so a null uuid or usage type name matches no
        // rule rather than every rule; ordering by id gives callers the rules in a stable order.
        return findByQuery("from MediationRule r where r.product.serviceInstance.uuid = :uuid"
                + " and r.serviceUsageType.usageTypeName = :usageTypeName order by r.id", parameters, null);
    }
}
