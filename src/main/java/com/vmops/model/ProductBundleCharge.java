/*
 * Records one price entry of a price list revision, tying a revision, a product bundle and a
 * currency to an amount and a recurring flag. The protected no-argument constructor serves JPA,
 * and the public one sets every column at once. After construction only the price can change.
 * Revision.getCharge finds an entry by bundle id, currency id and this flag, so one revision can
 * hold both a recurring and a one-time price for the same bundle and currency.
 */
package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The price of a product bundle in a currency in a revision of a channel's price list: charged each
 * billing period if recurring, once when subscribed otherwise.
 */
@Entity
@Table(name = "product_bundle_charges")
public class ProductBundleCharge implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(nullable = false)
    private Revision revision;

    @ManyToOne
    @JoinColumn(nullable = false)
    private ProductBundle productBundle;

    @ManyToOne
    @JoinColumn(nullable = false)
    private CurrencyValue currency;

    /**
     * Scale 4 keeps four decimal places, e.g. 12.3456, and the column must not be null.
     */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal price;

    /**
     * A primitive boolean, so a charge is one-time unless the constructor is given true.
     */
    private boolean recurring;

    protected ProductBundleCharge() {
    }

    public ProductBundleCharge(Revision revision, ProductBundle productBundle, CurrencyValue currency,
            BigDecimal price, boolean recurring) {
        this.revision = revision;
        this.productBundle = productBundle;
        this.currency = currency;
        this.price = price;
        this.recurring = recurring;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public boolean isRecurring() {
        return recurring;
    }
}
