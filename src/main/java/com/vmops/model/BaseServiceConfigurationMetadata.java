package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * The definition of a configuration property of a service (which owns it through its column
 * service_id); the subclass tells who sets it.
 */
@Entity
@Table(name = "service_configuration_metadata")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "metadata_type")
@DiscriminatorOptions(force = true)
public abstract class BaseServiceConfigurationMetadata implements Serializable {

    /**
     * All subclasses share one table. force = true makes every query test metadata_type, so a
     * query for one subclass never returns another's rows.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /** No two instances of the service may hold the same value. */
    @Column(name = "is_unique")
    private boolean unique;

    /** An instance must hold a non-empty value. */
    private boolean required;

    /**
     * For JPA only.
     */
    protected BaseServiceConfigurationMetadata() {
    }

    /**
     * Protected, so definitions are made only through a subclass, which fixes the metadata_type
     * value.
     */
    protected BaseServiceConfigurationMetadata(String name, boolean unique, boolean required) {
        this.name = name;
        this.unique = unique;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isRequired() {
        return required;
    }
}
