package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An attribute of a service's usage records that tells apart what was used (e.g. the service
 * offering). With a usage type it refines that usage type's records; without one it describes a
 * resource component.
 */
@Entity
@Table(name = "service_discriminators")
public class ServiceDiscriminator implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Service service;

    /**
     * Null for a resource component discriminator.
     */
    @ManyToOne
    private ServiceUsageType serviceUsageType;

    private String name;

    protected ServiceDiscriminator() {
    }

    /** A new discriminator of the service (of the usage type, if one is given). */
    public ServiceDiscriminator(Service service, ServiceUsageType serviceUsageType, String name) {
        this.service = service;
        this.serviceUsageType = serviceUsageType;
        this.name = name;
        // Added to the service's set at once, so the service's discriminator getters see it before
        // any reload. The service must not be null.
        service.serviceDiscriminators.add(this);
    }

    public ServiceUsageType getServiceUsageType() {
        return serviceUsageType;
    }

    public String getName() {
        return name;
    }
}
