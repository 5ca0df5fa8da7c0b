/*
 * Holds one instance of a service: its generated UUID, name, description, code, the service it
 * belongs to and its configuration values. The configuration set is owned from the
 * ServiceInstanceConfig side through its serviceInstance field and cascades every entity operation
 * from here, so each config must point back to this instance for the link to reach the database.
 * The category is read through the service rather than stored.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A configured installation of a service, e.g. one cloud region or one payment gateway account.
 */
@Entity
@Table(name = "service_instances")
public class ServiceInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Assigned at construction, before the row exists, in the same way as the service's UUID.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    private String name;

    private String description;

    private String code;

    @ManyToOne
    private Service service;

    @OneToMany(mappedBy = "serviceInstance", cascade = CascadeType.ALL)
    private Set<ServiceInstanceConfig> serviceInstanceConfig = new HashSet<ServiceInstanceConfig>();

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /** The category of the instance's service. */
    public String getCategory() {
        // Returns null while no service is set instead of throwing.
        return service == null ? null : service.getCategory();
    }

    public Set<ServiceInstanceConfig> getServiceInstanceConfig() {
        return serviceInstanceConfig;
    }

    public void setServiceInstanceConfig(Set<ServiceInstanceConfig> serviceInstanceConfig) {
        // Replaces the whole collection reference; each config in the new set still needs its
        // serviceInstance set for the link to be stored.
        this.serviceInstanceConfig = serviceInstanceConfig;
    }
}
