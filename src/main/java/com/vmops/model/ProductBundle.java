/*
 * Maps a bundle to the product_bundles table, with its resource constraints kept as name-value
 * rows in product_bundle_constraints. The bundle is tied to one service instance through
 * setServiceInstanceId, which takes the instance itself, and accepts tests a resource's attributes
 * against the constraints.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * What a tenant subscribes to: a priced offering of resources on a service instance.
 */
@Entity
@Table(name = "product_bundles")
public class ProductBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String code;

    private String description;

    @ManyToOne
    private ServiceInstance serviceInstance;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @ManyToOne
    private User createdBy;

    /** The attribute values a resource must have to be covered by the bundle, by attribute name. */
    @ElementCollection
    @CollectionTable(name = "product_bundle_constraints", joinColumns = @JoinColumn(name = "product_bundle_id"))
    @MapKeyColumn(name = "name")
    @Column(name = "value")
    private Map<String, String> resourceConstraints = new HashMap<String, String>();

    /**
     * Used by JPA when it loads rows.
     */
    protected ProductBundle() {
    }

    /**
     * Leaves the service instance unset; setServiceInstanceId supplies it.
     */
    public ProductBundle(String name, String code, String description, Date createdAt, Date updatedAt,
            User createdBy) {
        this.name = name;
        this.code = code;
        this.description = description;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public void setServiceInstanceId(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    /** Whether a resource with the attributes meets every constraint of the bundle. */
    public boolean accepts(Map<String, String> attributes) {
        // Each constraint must equal the attribute of the same name exactly; extra attributes are
        // ignored. With constraints {os=linux, zone=a}, attributes {os=linux, zone=a, size=2} pass
        // and {os=linux} fails on zone; a bundle with no constraints accepts any map, even an
        // empty one.
        for (Map.Entry<String, String> constraint : resourceConstraints.entrySet()) {
            // Calling equals on the constraint's value makes a missing attribute, read as null, a
            // mismatch; a null constraint value would throw NullPointerException here.
            if (!constraint.getValue().equals(attributes.get(constraint.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
