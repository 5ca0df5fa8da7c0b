/*
 * Maps a currency to the currency_values table: a generated id and a unique, non-null code of at
 * most three characters, referenced by other entities such as AccountTypeCreditExposure.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "currency_values")
public class CurrencyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 3)
    private String currencyCode;

    public Long getId() {
        return id;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
