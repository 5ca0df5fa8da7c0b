package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The billing terms agreed with a tenant: the discount taken off its invoices.
 */
@Entity
@Table(name = "tenant_extra_informations")
public class TenantExtraInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @OneToOne
    @JoinColumn(nullable = false, unique = true)
    private Tenant tenant;

    /** Percent taken off the charges of the tenant's invoices. */
    @Column(precision = 19, scale = 4, nullable = false)
    private BigDecimal discountPercent = BigDecimal.ZERO;

    public BigDecimal getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(BigDecimal discountPercent) {
        this.discountPercent = discountPercent;
    }
}
