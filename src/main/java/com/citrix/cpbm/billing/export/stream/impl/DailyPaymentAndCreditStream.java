/*
 * Supplies DailyStream's select with a query over SalesLedgerCreditRecord for the day fixed in
 * initialize, and wraps the list in a DailyPaymentAndCreditStreamResult.
 */
package com.citrix.cpbm.billing.export.stream.impl;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.billing.export.stream.result.DailyPaymentAndCreditStreamResult;
import com.vmops.persistence.billing.SalesLedgerCreditRecordDAO;

/** The payment and credit records made on the previous day. */
@Service("dailyPaymentAndCreditStream")
@Transactional(readOnly = true)
public class DailyPaymentAndCreditStream extends DailyStream {

    @Autowired
    private SalesLedgerCreditRecordDAO salesLedgerCreditRecordDAO;

    public DailyPaymentAndCreditStream() {
        // The name must equal the configuration's name, or DailyStream refuses the configuration.
        super("DailyPaymentAndCreditStream");
    }

    @Override
    protected Object select(Map<String, Object> day) {
        // The half-open range [start, end) puts a record created at exactly midnight GMT into the
        // next day; id breaks ties between records with the same createdAt.
        return new DailyPaymentAndCreditStreamResult(salesLedgerCreditRecordDAO.findByQuery(
                "from SalesLedgerCreditRecord r where r.createdAt >= :start and r.createdAt < :end"
                        + " order by r.createdAt, r.id", day, null));
    }
}
