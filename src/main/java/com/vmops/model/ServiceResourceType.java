/*
 * Names one resource type of a service and links it to the usage types it generates. The public
 * constructor appends the new object to the service's ordered resource type list, and
 * ServiceResourceTypeGeneratedUsage adds itself to the package-private link set, so both sides
 * match in memory without further calls.
 */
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
 * A kind of resource users subscribe to on a service.
 */
@Entity
@Table(name = "service_resource_types")
public class ServiceResourceType implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Service service;

    private String resourceTypeName;

    /**
     * Mapped by the link's serviceResourceType field and cascaded, so persisting the resource type
     * persists its links.
     */
    @OneToMany(mappedBy = "serviceResourceType", cascade = CascadeType.ALL)
    Set<ServiceResourceTypeGeneratedUsage> serviceResourceGenerate = new HashSet<ServiceResourceTypeGeneratedUsage>();

    protected ServiceResourceType() {
    }

    /** A new resource type of the service, added to its resource types. */
    public ServiceResourceType(Service service, String resourceTypeName) {
        this.service = service;
        this.resourceTypeName = resourceTypeName;
        // Needs a non-null service; the service's cascading list is how the new type reaches the
        // database.
        service.getServiceResourceTypes().add(this);
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    /** The usage types the resource generates. */
    public Set<ServiceResourceTypeGeneratedUsage> getServiceResourceGenerate() {
        return serviceResourceGenerate;
    }
}
