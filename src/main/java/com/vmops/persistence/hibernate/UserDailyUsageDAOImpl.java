/*
 * Queries daily usage records: the latest record for each tenant, user, product, subscription and
 * billing period; all records of a tenant's billing periods that still hold an unrated record; and
 * a user's spend per product over a date range. Criteria queries passing through the overridden
 * applySearchParams get id as a final sort key.
 */
package com.vmops.persistence.hibernate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

import com.vmops.portal.config.SearchParams;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;

@Repository
public class UserDailyUsageDAOImpl extends GenericHibernateDAO<UserDailyUsage> implements UserDailyUsageDAO {

    @Override
    protected Criteria applySearchParams(Criteria criteria, SearchParams searchParams) {
        // id is added after the params' own order, so it only breaks ties and keeps the paging
        // stable.
        return super.applySearchParams(criteria, searchParams).addOrder(Order.asc("id"));
    }

    @Override
    public List<UserDailyUsage> findLatestOfEachPeriodKey() {
        // The subquery keeps the highest id in each group, so exactly one record is returned per
        // period key, the one with the largest id.
        return findByQuery("from UserDailyUsage u where u.id in (select max(v.id) from UserDailyUsage v"
                + " group by v.tenantId, v.userId, v.productId, v.subscriptionId, v.billingPeriodSequence)"
                + " order by u.id", null, null);
    }

    @Override
    public List<UserDailyUsage> findPeriodsToRate(Long tenantId) {
        // Returns every record of each billing period that has at least one unrated record for the
        // tenant, rated ones included, ordered by usage date and then id.
        return findByQuery("from UserDailyUsage u where u.tenantId = :tenantId and u.billingPeriodSequence in"
                + " (select v.billingPeriodSequence from UserDailyUsage v where v.tenantId = :tenantId"
                + " and v.rated = 0) order by u.usageDate, u.id",
                Collections.<String, Object> singletonMap("tenantId", tenantId), null);
    }

    @Override
    public Map<Long, BigDecimal> getSpendByProduct(Long userId, Date start, Date end) {
        Map<Long, BigDecimal> spends = new LinkedHashMap<Long, BigDecimal>();
        // between includes both ends, so a record dated exactly at the end timestamp is counted.
        for (Object row : getSession()
                .createQuery("select u.productId, sum(u.dailySpend) from UserDailyUsage u where u.userId = :userId"
                        + " and u.usageDate between :start and :end group by u.productId order by u.productId")
                .setParameter("userId", userId).setTimestamp("start", start).setTimestamp("end", end).list()) {
            // Each row is an Object array of product id and summed spend; the LinkedHashMap keeps
            // the query's product order.
            spends.put((Long) ((Object[]) row)[0], (BigDecimal) ((Object[]) row)[1]);
        }
        return spends;
    }
}
