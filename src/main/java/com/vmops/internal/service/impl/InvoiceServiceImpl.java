/*
 * Builds invoices for an account statement and returns them to the caller. Close-out invoices
 * carry only the statement's period. Subscription and renewal invoices go through bundleInvoice,
 * which adds one charge line of unit price times quantity. Each invoice takes a fresh handle from
 * a configured sequence, and prices come from the product bundle service for the tenant's channel
 * and currency.
 */
package com.vmops.internal.service.impl;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.InvoiceService;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.ProductBundle;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.portal.config.Configuration;
import com.vmops.service.DateTimeService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.SequenceService;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.utils.BillingUtils;

@Service
@Transactional
public class InvoiceServiceImpl implements InvoiceService {

    @Autowired
    private Configuration config;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public Invoice generateCloseOutInvoice(User user, AccountStatement statement) {
        // No items or amount are set here; the service period is the statement's billing period.
        return new Invoice(statement.getTenant(), user, statement, statement.getBillingPeriodStartDate(),
                statement.getBillingPeriodEndDate(), Invoice.Type.CloseOut, nextInvoiceHandle());
    }

    @Override
    public Invoice generateSubscriptionInvoice(Subscription subscription, AccountStatement statement) {
        Date now = dateTimeService.getCurrentDate();
        // A subscription invoice charges both the one-time and the recurring price, each looked up
        // at the current date.
        BigDecimal price = getPrice(subscription, false, now).add(getPrice(subscription, true, now));
        return bundleInvoice(subscription, statement, Invoice.Type.Subscription, price,
                statement.getBillingPeriodStartDate(), statement.getBillingPeriodEndDate());
    }

    @Override
    public Invoice generateRenewalInvoice(Subscription subscription, AccountStatement statement) {
        // Renewals use only the recurring price, looked up at the start of the billing period
        // after the statement. The service period runs from the subscription's next renewal date
        // to the end of that period.
        BillingPeriodDates period = BillingUtils.getNextBillingPeriodDates(statement.getTenant(), statement, config);
        return bundleInvoice(subscription, statement, Invoice.Type.Renewal,
                getPrice(subscription, true, period.getBillingPeriodStartDate()), subscription.getNextRenewalDate(),
                period.getBillingPeriodEndDate());
    }

    private BigDecimal getPrice(Subscription subscription, boolean recurring, Date date) {
        Tenant tenant = subscription.getTenant();
        // recurring chooses between the recurring and the one-time price; the date picks which
        // price applies.
        return productBundleService.getPrice(subscription.getProductBundle(), tenant.getSourceChannel(),
                tenant.getCurrency(), recurring, date);
    }

    /** A provisional invoice of the subscription with one charge: the unit price times the quantity. */
    private Invoice bundleInvoice(Subscription subscription, AccountStatement statement, Invoice.Type type,
            BigDecimal unitPrice, Date start, Date end) {
        Invoice invoice = new Invoice(subscription.getTenant(), subscription.getUser(), statement, start, end, type,
                nextInvoiceHandle());
        invoice.setSubscription(subscription);
        // Example: unit price 12.50 and quantity 4 give an item and invoice amount of 50.00, and
        // the item keeps both the unit price and the quantity.
        BigDecimal quantity = BigDecimal.valueOf(subscription.getQuantity());
        BigDecimal amount = unitPrice.multiply(quantity);
        ProductBundle bundle = subscription.getProductBundle();
        invoice.getInvoiceItems().add(new InvoiceItem(invoice, amount, null, InvoiceItem.ChargeType.CHARGE, start, end,
                bundle, subscription, quantity, unitPrice, null));
        invoice.setAmount(amount);
        return invoice;
    }

    /**
     * Every call takes a new value from the sequence named in the configuration, so each invoice
     * built consumes one number.
     */
    private String nextInvoiceHandle() {
        return sequenceService.nextValue(
                config.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).toString();
    }
}
