/*
 * Maps a per-unit product price to its product and currency, with four decimal places kept on the
 * amount.
 */
package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The price of one unit of a product in a currency.
 */
@Entity
@Table(name = "product_charges")
public class ProductCharge implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Product product;

    @ManyToOne
    private CurrencyValue currency;

    @Column(precision = 19, scale = 4)
    private BigDecimal price;

    /**
     * Package-private, so only classes in this package can attach the charge to a product; nothing
     * here sets the currency or the price.
     */
    void setProduct(Product product) {
        this.product = product;
    }
}
