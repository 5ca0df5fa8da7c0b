package com.vmops.model;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Turns a usage type of a service into units of a product: the usage times the conversion factor
 * is added to or subtracted from the product's units.
 */
@Entity
@Table(name = "mediation_rules")
public class MediationRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ADD and SUBTRACT decide whether the converted usage raises or lowers the product's units.
     */
    public enum Operator {
        ADD, SUBTRACT
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Product product;

    @ManyToOne
    private ServiceUsageType serviceUsageType;

    @Enumerated(EnumType.STRING)
    private Operator operator;

    /**
     * Four decimal places. With a factor of 0.5000, 10 units of usage become 5.0000 units of the
     * product.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal conversionFactor;

    /**
     * For JPA only.
     */
    protected MediationRule() {
    }

    /** A new rule of the product, added to its rules. */
    public MediationRule(Product product, ServiceUsageType serviceUsageType, Operator operator,
            BigDecimal conversionFactor) {
        this.product = product;
        this.serviceUsageType = serviceUsageType;
        this.operator = operator;
        this.conversionFactor = conversionFactor;
        // Keeps the product's side of the link in step, so Product's cascade saves the rule. A
        // null product throws NullPointerException.
        product.mediationRules.add(this);
    }

    public Product getProduct() {
        return product;
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }

    public Operator getOperator() {
        return operator;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }
}
