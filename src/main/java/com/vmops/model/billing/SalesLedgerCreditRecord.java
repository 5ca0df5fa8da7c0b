/*
 * The credit kind of ledger record, stored in the shared table under kind CREDIT; AccountStatement
 * subtracts its amount from running balances.
 */
package com.vmops.model.billing;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A payment or credit that lowers the charges of an account statement.
 */
@Entity
@DiscriminatorValue("CREDIT")
public class SalesLedgerCreditRecord extends SalesLedgerRecord {

    private static final long serialVersionUID = 1L;

    protected SalesLedgerCreditRecord() {
    }

    /**
     * Takes the amount first, unlike the superclass, and passes it on third.
     */
    public SalesLedgerCreditRecord(BigDecimal amount, AccountStatement accountStatement, Type type, String memo,
            PaymentTransaction paymentTransaction) {
        super(accountStatement, type, amount, memo, paymentTransaction);
    }

    @Override
    public SalesLedgerRecord reissue() {
        return new SalesLedgerCreditRecord(getTransactionAmount(), getAccountStatement(), getType(), getMemo(),
                getPaymentTransaction());
    }
}
