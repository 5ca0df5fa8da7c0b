package com.vmops.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A kind of usage a service reports, e.g. RUNNING_VM.
 */
@Entity
@Table(name = "service_usage_types")
public class ServiceUsageType implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Service service;

    private String usageTypeName;

    /**
     * Null when made with the two-argument constructor.
     */
    @ManyToOne
    private ServiceUsageTypeUom serviceUsageTypeUom;

    /**
     * No cascade here: links are saved through the resource type's cascading set.
     */
    @OneToMany(mappedBy = "serviceUsageType")
    Set<ServiceResourceTypeGeneratedUsage> serviceResourceTypeGeneratedUsages = new HashSet<ServiceResourceTypeGeneratedUsage>();

    protected ServiceUsageType() {
    }

    /** A new usage type of the service, added to its usage types. */
    public ServiceUsageType(Service service, String usageTypeName) {
        this.service = service;
        this.usageTypeName = usageTypeName;
        service.getServiceUsageTypes().add(this);
    }

    /** A new usage type of the service measured in the unit, added to its usage types. */
    public ServiceUsageType(Service service, String usageTypeName, ServiceUsageTypeUom serviceUsageTypeUom) {
        // The type is added to the service's list before its unit is set.
        this(service, usageTypeName);
        this.serviceUsageTypeUom = serviceUsageTypeUom;
    }

    public Long getId() {
        return id;
    }

    public String getUsageTypeName() {
        return usageTypeName;
    }

    /** The resource types whose use is metered as this usage type. */
    public Set<ServiceResourceTypeGeneratedUsage> getServiceResourceTypeGeneratedUsages() {
        return serviceResourceTypeGeneratedUsages;
    }
}
