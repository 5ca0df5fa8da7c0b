package com.vmops.usage.persistence;

import java.util.List;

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
}
