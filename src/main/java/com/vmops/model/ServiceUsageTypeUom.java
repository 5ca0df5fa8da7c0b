package com.vmops.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A unit of measure of a service's usage types, e.g. Bytes, with the scales it is shown in.
 */
@Entity
@Table(name = "service_usage_type_uoms")
public class ServiceUsageTypeUom implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Service service;

    private String name;

    /**
     * Saving or removing the unit does the same to its scales; each scale's own unit field holds
     * the link.
     */
    @OneToMany(mappedBy = "serviceUsageTypeUom", cascade = CascadeType.ALL)
    private Set<ServiceUsageTypeUomScale> serviceUsageTypeUomScale = new HashSet<ServiceUsageTypeUomScale>();

    /**
     * For JPA only; the public constructor is the one that links the unit to its service.
     */
    protected ServiceUsageTypeUom() {
    }

    /** A new unit of the service, added to its units. */
    public ServiceUsageTypeUom(Service service, String name) {
        this.service = service;
        this.name = name;
        // Keeps the service's in-memory units in step without a reload; service must not be null.
        service.getServiceUsageTypeUoms().add(this);
    }

    public String getName() {
        return name;
    }

    public Set<ServiceUsageTypeUomScale> getServiceUsageTypeUomScale() {
        return serviceUsageTypeUomScale;
    }
}
