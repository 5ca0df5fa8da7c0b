/*
 * Supplies DailyStream's select with a query over AccountStatement for the day fixed in
 * initialize, and wraps the list it gets in a DailyAccountStatementStreamResult.
 */
package com.citrix.cpbm.billing.export.stream.impl;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.billing.export.stream.result.DailyAccountStatementStreamResult;
import com.vmops.persistence.billing.AccountStatementDAO;

/** The account statements whose billing period ended on the previous day. */
@Service("dailyAccountStatementStream")
@Transactional(readOnly = true)
public class DailyAccountStatementStream extends DailyStream {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    public DailyAccountStatementStream() {
        // The name must equal the configuration's name, because DailyStream refuses any other
        // configuration in initialize and getData.
        super("DailyAccountStatementStream");
    }

    @Override
    protected Object select(Map<String, Object> day) {
        // start is inclusive and end exclusive, so a statement whose period ends exactly at
        // midnight GMT belongs to the next day; ordering by id gives the same row order on every
        // run.
        return new DailyAccountStatementStreamResult(accountStatementDAO.findByQuery(
                "from AccountStatement s where s.billingPeriodEndDate >= :start and s.billingPeriodEndDate < :end"
                        + " order by s.id", day, null));
    }
}
