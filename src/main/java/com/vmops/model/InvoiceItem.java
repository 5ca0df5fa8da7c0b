/*
 * Maps one invoice line to the invoice_items table. A line belongs to its invoice through its
 * invoice field, which owns the join column the Invoice side reads. It carries its amount, charge
 * type, the product or bundle and subscription it bills, quantity, unit price and service period.
 * The amount is stored as given: nothing here multiplies quantity by unit price.
 */
package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A line of an invoice: a charge (for a product's usage or a bundle's subscription), a discount
 * (a negative amount) or the tax. The amounts of an invoice's lines add up to the invoice's.
 */
@Entity
@Table(name = "invoice_items")
public class InvoiceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ChargeType {
        CHARGE, DISCOUNT, TAX
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Invoice invoice;

    @Column(precision = 19, scale = 4)
    private BigDecimal amount;

    @ManyToOne
    private Product product;

    /**
     * Stored by constant name; a line whose type is null is left out of every Invoice sum.
     */
    @Enumerated(EnumType.STRING)
    private ChargeType chargeType;

    @Temporal(TemporalType.TIMESTAMP)
    private Date serviceStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date serviceEndDate;

    @ManyToOne
    private ProductBundle productBundle;

    @ManyToOne
    private Subscription subscription;

    @Column(precision = 19, scale = 4)
    private BigDecimal quantity;

    @Column(precision = 19, scale = 4)
    private BigDecimal unitPrice;

    private String description;

    public InvoiceItem() {
    }

    /**
     * Sets the invoice field but does not add the line to that invoice's item list, so the
     * invoice's sums miss the line until the caller also adds it there.
     */
    public InvoiceItem(Invoice invoice, BigDecimal amount, Product product, ChargeType chargeType,
            Date serviceStartDate, Date serviceEndDate, ProductBundle productBundle, Subscription subscription,
            BigDecimal quantity, BigDecimal unitPrice, String description) {
        this.invoice = invoice;
        this.amount = amount;
        this.product = product;
        this.chargeType = chargeType;
        this.serviceStartDate = serviceStartDate;
        this.serviceEndDate = serviceEndDate;
        this.productBundle = productBundle;
        this.subscription = subscription;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.description = description;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Product getProduct() {
        return product;
    }

    public ChargeType getChargeType() {
        return chargeType;
    }

    /**
     * The service dates are set independently; nothing here checks that the start precedes the
     * end.
     */
    public void setServiceStartDate(Date serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public void setServiceEndDate(Date serviceEndDate) {
        this.serviceEndDate = serviceEndDate;
    }
}
