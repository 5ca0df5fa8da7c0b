/*
 * Supplies DailyStream's select with a query for PaymentTransaction rows in state ERRORED created
 * within the run's day, and wraps the list in a DailyPaymentFailureStreamResult.
 */
package com.citrix.cpbm.billing.export.stream.impl;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.billing.export.stream.result.DailyPaymentFailureStreamResult;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.billing.PaymentTransactionDAO;

/** The payment transactions made on the previous day that failed. */
@Service("dailyPaymentFailureStream")
@Transactional(readOnly = true)
public class DailyPaymentFailureStream extends DailyStream {

    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    public DailyPaymentFailureStream() {
        super("DailyPaymentFailureStream");
    }

    @Override
    protected Object select(Map<String, Object> day) {
        // The map is the copy that getData makes, so adding the state parameter here leaves the
        // stored day of the run unchanged for later calls.
        day.put("errored", PaymentTransaction.State.ERRORED);
        // Rows are ordered by createdAt, and id decides between rows created at the same instant.
        return new DailyPaymentFailureStreamResult(paymentTransactionDAO.findByQuery(
                "from PaymentTransaction t where t.state = :errored and t.createdAt >= :start and t.createdAt < :end"
                        + " order by t.createdAt, t.id", day, null));
    }
}
