/*
 * Joins one resource type to one usage type as an entity of its own, so each link has its own id.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Says that a resource type generates usage of a usage type.
 */
@Entity
@Table(name = "service_resource_type_generated_usages")
public class ServiceResourceTypeGeneratedUsage implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ServiceResourceType serviceResourceType;

    @ManyToOne
    private ServiceUsageType serviceUsageType;

    protected ServiceResourceTypeGeneratedUsage() {
    }

    /** Links the two, on both sides. */
    public ServiceResourceTypeGeneratedUsage(ServiceResourceType serviceResourceType, ServiceUsageType serviceUsageType) {
        this.serviceResourceType = serviceResourceType;
        this.serviceUsageType = serviceUsageType;
        // Each collection is mapped by a field of this class, so adding to both keeps each side's
        // view current in memory; both arguments must be non-null. Only the resource type side
        // cascades, so the link is saved through the resource type, not the usage type.
        serviceResourceType.serviceResourceGenerate.add(this);
        serviceUsageType.serviceResourceTypeGeneratedUsages.add(this);
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }
}
