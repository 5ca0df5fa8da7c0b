package com.vmops.internal.service;

import com.vmops.model.Invoice;
import com.vmops.model.Subscription;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;

/**
 * Makes the provisional invoices of account statements, numbered by the invoice handle sequence.
 * The invoices are not yet added to their statements.
 */
public interface InvoiceService {

    /** The invoice of the user's usage over the statement's period; charged as usage is rated. */
    Invoice generateCloseOutInvoice(User user, AccountStatement statement);

    /**
     * The invoice of the subscription for the statement's period: the bundle's one-time and
     * recurring prices, at today's prices, times the quantity.
     */
    Invoice generateSubscriptionInvoice(Subscription subscription, AccountStatement statement);

    /**
     * The invoice renewing the subscription from its renewal date to the end of the billing period
     * after the statement's: the bundle's recurring price on the first day of that period times the
     * quantity.
     */
    Invoice generateRenewalInvoice(Subscription subscription, AccountStatement statement);
}
