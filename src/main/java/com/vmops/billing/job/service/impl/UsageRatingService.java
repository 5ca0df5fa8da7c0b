package com.vmops.billing.job.service.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.billing.job.service.BillingProcess;
import com.vmops.model.Tenant;
import com.vmops.persistence.ProductDAO;
import com.vmops.service.TenantService;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;

/**
 * Rates a tenant's daily usage: each unrated row is charged, at the product's price in the
 * tenant's currency, for the units of the day beyond the period's free units (none if those are
 * unlimited, -1), and its billing period spend is the day's spend plus that of the row before it
 * in the same running total.
 */
@Service("usageRatingService")
@Transactional
public class UsageRatingService implements BillingProcess {

    /**
     * Compared with compareTo, so -1 at any scale, such as -1.00, means unlimited.
     */
    private static final BigDecimal UNLIMITED = BigDecimal.ONE.negate();

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    private ProductDAO productDAO;

    @Override
    public void process(String tenantParam) {
        Tenant tenant = tenantService.get(tenantParam);
        // Prices are looked up once per product for the run.
        Map<Long, BigDecimal> prices = new HashMap<Long, BigDecimal>();
        // Running period spend by period key. This assumes the rows of a period arrive in day
        // order.
        Map<List<Long>, BigDecimal> periodSpends = new HashMap<List<Long>, BigDecimal>();
        for (UserDailyUsage usage : userDailyUsageDAO.findPeriodsToRate(tenant.getId())) {
            // Rated rows are left as they are, but still feed the running total so the next
            // unrated row adds to them.
            if (usage.getRated() == 0) {
                BigDecimal price = prices.get(usage.getProductId());
                if (price == null) {
                    price = productDAO.getPrice(usage.getProductId(), tenant.getCurrency());
                    if (price == null) {
                        // A product with no price in the tenant's currency fails the run, and the
                        // transaction rolls back all of this tenant's rating.
                        throw new IllegalStateException("Product " + usage.getProductId() + " has no price in "
                                + tenant.getCurrency().getCurrencyCode());
                    }
                    prices.put(usage.getProductId(), price);
                }
                BigDecimal spend = getChargeableUsage(usage).multiply(price);
                BigDecimal previous = periodSpends.get(usage.getPeriodKey());
                usage.setDailySpend(spend);
                usage.setBillingPeriodSpend(previous == null ? spend : previous.add(spend));
                usage.setRated(1);
            }
            periodSpends.put(usage.getPeriodKey(), usage.getBillingPeriodSpend());
        }
    }

    /** The units of the day that go beyond the free units of the period. */
    private BigDecimal getChargeableUsage(UserDailyUsage usage) {
        BigDecimal free = usage.getFreeUsage();
        if (free.compareTo(UNLIMITED) == 0) {
            return BigDecimal.ZERO;
        }
        // Only the units above the free amount that fall within this day are chargeable. Example,
        // free 10, daily 5: period usage 12 gives 2-0=2; period 20 gives 10-5=5; period 8 gives 0.
        BigDecimal beyondFreeAtEnd = usage.getBillingPeriodUsage().subtract(free).max(BigDecimal.ZERO);
        BigDecimal beyondFreeBefore = usage.getBillingPeriodUsage().subtract(usage.getDailyUsage()).subtract(free)
                .max(BigDecimal.ZERO);
        return beyondFreeAtEnd.subtract(beyondFreeBefore);
    }
}
