package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

/**
 * How much an account of the type may owe in one currency.
 */
@Embeddable
public class AccountTypeCreditExposure implements Serializable {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    private CurrencyValue currency;

    /**
     * Four decimal places and at most 15 digits before the point (precision 19, scale 4).
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal creditExposureLimit;
}
