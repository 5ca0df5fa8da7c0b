package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A scale a unit of measure is shown in, e.g. MB for Bytes.
 */
@Entity
@Table(name = "service_usage_type_uom_scales")
public class ServiceUsageTypeUomScale implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The link is stored from this side; the unit's set only mirrors it.
     */
    @ManyToOne
    private ServiceUsageTypeUom serviceUsageTypeUom;

    private String name;

    protected ServiceUsageTypeUomScale() {
    }

    /** A new scale of the unit, added to its scales. */
    public ServiceUsageTypeUomScale(ServiceUsageTypeUom serviceUsageTypeUom, String name) {
        this.serviceUsageTypeUom = serviceUsageTypeUom;
        this.name = name;
        // Keeps the unit's set in step without a reload; the unit must not be null.
        serviceUsageTypeUom.getServiceUsageTypeUomScale().add(this);
    }

    public String getName() {
        return name;
    }
}
