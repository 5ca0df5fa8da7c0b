package com.vmops.usage.persistence;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.persistence.GenericDAO;
import com.vmops.usage.model.UserDailyUsage;

/**
 * The daily usage rows; lists come in the order the rows were written (id) unless a search
 * params ordering comes first.
 */
public interface UserDailyUsageDAO extends GenericDAO<UserDailyUsage> {

    /** The last row written of each running total (UserDailyUsage.getPeriodKey). */
    List<UserDailyUsage> findLatestOfEachPeriodKey();

    /**
     * The tenant's rows of every billing period in which some row is not rated yet, by usage date
     * and id.
     */
    List<UserDailyUsage> findPeriodsToRate(Long tenantId);

    /** The user's daily spends from the start to the end date summed by product id, by product id. */
    Map<Long, BigDecimal> getSpendByProduct(Long userId, Date start, Date end);
}
