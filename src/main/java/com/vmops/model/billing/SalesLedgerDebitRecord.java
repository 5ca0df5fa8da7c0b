/*
 * The debit kind of ledger record, stored under kind DEBIT, whose amount AccountStatement adds to
 * running balances. It may point to an invoice and to the record it cancels.
 */
package com.vmops.model.billing;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import com.vmops.model.Invoice;

/**
 * An invoice charged to an account statement, or a payment or credit cancelled.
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
        // The type is INVOICE and the amount is copied from the invoice at this moment, with no
        // memo and no cancelled record. A null invoice throws NullPointerException.
        this(accountStatement, Type.INVOICE, invoice.getAmount(), null, paymentTransaction, invoice, null);
    }

    public SalesLedgerDebitRecord(AccountStatement accountStatement, Type type, BigDecimal amount, String memo,
            PaymentTransaction paymentTransaction, Invoice invoice, SalesLedgerRecord cancelled) {
        super(accountStatement, type, amount, memo, paymentTransaction);
        this.invoice = invoice;
        setCancellationReferenceId(cancelled);
    }

    @Override
    public Invoice getInvoice() {
        return invoice;
    }

    @Override
    public SalesLedgerRecord reissue() {
        // The copy keeps the same invoice and the same cancelled record, so the reference survives
        // voiding.
        return new SalesLedgerDebitRecord(getAccountStatement(), getType(), getTransactionAmount(), getMemo(),
                getPaymentTransaction(), invoice, getCancellationReferenceId());
    }
}
