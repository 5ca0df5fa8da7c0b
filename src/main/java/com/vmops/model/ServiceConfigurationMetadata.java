/*
 * Marks rows of the shared metadata hierarchy with the value SERVICE and hands the name,
 * uniqueness and required flags to the base class; the protected constructor serves JPA.
 */
package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A configuration property that is set per service instance.
 */
@Entity
@DiscriminatorValue("SERVICE")
public class ServiceConfigurationMetadata extends BaseServiceConfigurationMetadata {

    private static final long serialVersionUID = 1L;

    protected ServiceConfigurationMetadata() {
    }

    public ServiceConfigurationMetadata(String name, boolean unique, boolean required) {
        super(name, unique, required);
    }
}
