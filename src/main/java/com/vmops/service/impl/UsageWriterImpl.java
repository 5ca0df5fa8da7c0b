/*
 * Turns each batch of usage readings into per-day rows of running totals, keyed by
 * UserDailyUsage.getPeriodKey(). Each reading is either added to the row already written for its
 * key and day, or starts a new row. A new row carries the billing-period total and the free usage
 * forward from the latest row with the same key. Both methods share the cache of latest rows and
 * are synchronized on the instance, so preProcess cannot clear the cache in the middle of a write.
 */
package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.service.UsageWriter;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;
import com.vmops.utils.DateUtils;

/**
 * Keeps the latest row of each running total between writes; preProcess reloads them. A row of a
 * day already written gets the new usage added and is rated anew.
 */
@Service
@Transactional
public class UsageWriterImpl implements UsageWriter {

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    /**
     * Maps a period key to the newest row stored for it. A List key compares by its elements, so
     * equal keys built in different calls find the same entry.
     */
    private final Map<List<Long>, UserDailyUsage> latest = new HashMap<List<Long>, UserDailyUsage>();

    @Override
    public synchronized void preProcess() {
        // Clearing first also drops any key whose latest row is no longer returned by the store.
        latest.clear();
        for (UserDailyUsage usage : userDailyUsageDAO.findLatestOfEachPeriodKey()) {
            latest.put(usage.getPeriodKey(), usage);
        }
    }

    @Override
    public synchronized void write(Map<UsageData, List<ProductUsageData>> productUsageData) {
        for (Map.Entry<UsageData, List<ProductUsageData>> entry : productUsageData.entrySet()) {
            // The end date is truncated once per reading and compared below by its millisecond
            // value, so rows of the same day must carry exactly the same truncated time.
            Date day = DateUtils.truncate(entry.getKey().getEndDate());
            for (ProductUsageData productUsage : entry.getValue()) {
                UserDailyUsage usage = new UserDailyUsage();
                usage.setTenantId(entry.getKey().getTenantId());
                usage.setUserId(entry.getKey().getUserId());
                usage.setProductId(productUsage.getProductId());
                usage.setSubscriptionId(productUsage.getSubscriptionId());
                usage.setBillingPeriodSequence(productUsage.getBillingSeq());
                // The new object is first used only to build the period key; it is saved only when
                // no row exists yet for this key and day.
                UserDailyUsage previous = latest.get(usage.getPeriodKey());
                // Example: the latest row for a key is dated this day, with daily usage 5 and
                // period usage 40; a reading of 3 makes them 8 and 43, and rated is reset to 0.
                if (previous != null && previous.getUsageDate().getTime() == day.getTime()) {
                    previous.setDailyUsage(previous.getDailyUsage().add(productUsage.getUsage()));
                    previous.setBillingPeriodUsage(previous.getBillingPeriodUsage().add(productUsage.getUsage()));
                    previous.setRated(0);
                    // The row returned by merge replaces the cached one, so the next reading for
                    // this key adds to the current totals.
                    latest.put(usage.getPeriodKey(), userDailyUsageDAO.merge(previous));
                    continue;
                }
                usage.setBillingPeriodStartDate(productUsage.getBillingPeriodStartDate());
                usage.setBillingPeriodEndDate(productUsage.getBillingPeriodEndDate());
                usage.setUsageDate(day);
                usage.setDailyUsage(productUsage.getUsage());
                // Example: with a previous period total of 43 and a reading of 3, the new day's
                // row starts at daily 3 and period 46; with no previous row, both equal the
                // reading.
                usage.setBillingPeriodUsage(previous == null ? productUsage.getUsage() : previous
                        .getBillingPeriodUsage().add(productUsage.getUsage()));
                // Free usage is copied unchanged from the previous row, or starts at zero for a
                // new key.
                usage.setFreeUsage(previous == null ? BigDecimal.ZERO : previous.getFreeUsage());
                latest.put(usage.getPeriodKey(), userDailyUsageDAO.save(usage));
            }
        }
    }
}
