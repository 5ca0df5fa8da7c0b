package com.citrix.cpbm.billing.export.stream.result;

import java.util.List;

import com.vmops.model.billing.PaymentTransaction;

/** The payment transactions made on the stream's day that failed. */
public class DailyPaymentFailureStreamResult {

    /**
     * Renaming this field renames the export's keys, e.g. paymentFailure[0].id.
     */
    private final List<PaymentTransaction> paymentFailure;

    public DailyPaymentFailureStreamResult(List<PaymentTransaction> paymentFailure) {
        this.paymentFailure = paymentFailure;
    }

    public List<PaymentTransaction> getPaymentFailure() {
        return paymentFailure;
    }
}
