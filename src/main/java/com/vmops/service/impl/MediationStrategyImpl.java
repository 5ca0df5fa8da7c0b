/*
 * Converts raw usage records into per-product usage quantities. For each record it applies the
 * mediation rules matching the record's service instance and usage type, sums the units per
 * product, and tags each quantity with the tenant's provisional statement period, that statement's
 * sequence number and the subscription holding the resource. Statements and sequences are cached
 * per tenant for one call, so each tenant's statement is fetched and counted once per batch. The
 * result map keeps the input order.
 */
package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.MediationRule;
import com.vmops.model.Subscription;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.MediationRuleDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.service.MediationStrategy;
import com.vmops.service.billing.BillingService;

/**
 * The billing period of usage is the tenant's current one, and its sequence the number of the
 * tenant's statements up to that period's (the first period is 1).
 */
@Service
@Transactional
public class MediationStrategyImpl implements MediationStrategy {

    @Autowired
    private MediationRuleDAO mediationRuleDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private BillingService billingService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private SubscriptionService subscriptionService;

    @Override
    public Map<UsageData, List<ProductUsageData>> mediate(List<UsageData> usageData) {
        // Records equal under equals share one entry, with the later record's list winning.
        Map<UsageData, List<ProductUsageData>> result = new LinkedHashMap<UsageData, List<ProductUsageData>>();
        Map<Long, AccountStatement> statements = new HashMap<Long, AccountStatement>();
        Map<Long, Long> sequences = new HashMap<Long, Long>();
        for (UsageData usage : usageData) {
            Map<Long, BigDecimal> units = new LinkedHashMap<Long, BigDecimal>();
            for (MediationRule rule : mediationRuleDAO.findByUsageType(usage.getServiceInstanceUuid(),
                    usage.getType())) {
                // Each rule converts the raw number by its factor: a raw 10 with factor 0.5 gives
                // 5 units, and under SUBTRACT gives -5.
                BigDecimal ruleUnits = BigDecimal.valueOf(usage.getRawNumber()).multiply(rule.getConversionFactor());
                if (rule.getOperator() == MediationRule.Operator.SUBTRACT) {
                    ruleUnits = ruleUnits.negate();
                }
                Long productId = rule.getProduct().getId();
                // Rules for the same product accumulate: an ADD rule giving 5 and a SUBTRACT rule
                // giving -2 leave 3 units for that product.
                units.put(productId, units.containsKey(productId) ? units.get(productId).add(ruleUnits) : ruleUnits);
            }
            List<ProductUsageData> productUsage = new ArrayList<ProductUsageData>();
            // A record that matches no rules maps to an empty list and never touches the tenant's
            // statement.
            if (!units.isEmpty()) {
                AccountStatement statement = statements.get(usage.getTenantId());
                if (statement == null) {
                    statement = billingService.getOrCreateProvisionalAccountStatement(tenantDAO.find(usage
                            .getTenantId()));
                    statements.put(usage.getTenantId(), statement);
                    // The sequence is the statement's 1-based position among the tenant's
                    // statements ordered by period start with the flag true, so the third
                    // statement gives 3; if the statement is not in that list, indexOf returns -1
                    // and the sequence becomes 0.
                    sequences.put(usage.getTenantId(), Long.valueOf(accountStatementDAO.getAccountStatements(
                            statement.getTenant(), null, null, null, null,
                            AccountStatement.OrderBy.BILLING_PERIOD_START_DATE, true).indexOf(statement) + 1));
                }
                Long sequence = sequences.get(usage.getTenantId());
                // The subscription is looked up once per record and shared by all of that record's
                // products.
                Long subscriptionId = getSubscriptionId(usage);
                for (Map.Entry<Long, BigDecimal> product : units.entrySet()) {
                    productUsage.add(new ProductUsageData(product.getKey(), product.getValue(), sequence, statement
                            .getBillingPeriodStartDate(), statement.getBillingPeriodEndDate(), subscriptionId));
                }
            }
            result.put(usage, productUsage);
        }
        return result;
    }

    /** The id of the subscription that holds the record's resource, or null. */
    private Long getSubscriptionId(UsageData usage) {
        // A record without a resource handle has no subscription, so its quantities carry a null
        // subscription id.
        if (usage.getResourceHandle() == null) {
            return null;
        }
        Subscription subscription = subscriptionService.locateSubscriptionByResourceHandle(usage.getResourceHandle(),
                usage.getServiceInstanceUuid(), usage.getResourceType());
        return subscription == null ? null : subscription.getId();
    }
}
