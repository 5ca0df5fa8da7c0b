package com.citrix.cpbm.billing.export.stream.result;

import java.util.List;

import com.vmops.model.billing.SalesLedgerCreditRecord;

/** The payment and credit records made on the stream's day. */
public class DailyPaymentAndCreditStreamResult {

    /**
     * Renaming this field renames the export's keys, e.g. payment[0].id.
     */
    private final List<SalesLedgerCreditRecord> payment;

    public DailyPaymentAndCreditStreamResult(List<SalesLedgerCreditRecord> payment) {
        this.payment = payment;
    }

    public List<SalesLedgerCreditRecord> getPayment() {
        return payment;
    }
}
