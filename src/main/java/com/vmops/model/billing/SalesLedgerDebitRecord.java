package com.vmops.model.billing;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import com.vmops.model.Invoice;

/**
 * An invoice charged to an account statement.
 */
@Entity
@DiscriminatorValue("DEBIT")
public class SalesLedgerDebitRecord extends SalesLedgerRecord {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private Invoice invoice;

    protected SalesLedgerDebitRecord() {
    }

    public SalesLedgerDebitRecord(AccountStatement accountStatement, Invoice invoice,
            PaymentTransaction paymentTransaction) {
        super(accountStatement, Type.INVOICE, invoice.getAmount(), null, paymentTransaction);
        this.invoice = invoice;
    }
}
