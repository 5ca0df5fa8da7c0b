package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A setting of a service as a whole (not of one instance), given by its descriptor.
 */
@Entity
@Table(name = "service_configurations")
public class ServiceConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The service (service type) the setting is for. */
    @ManyToOne
    private Service targetType;

    private String name;

    private String value;

    protected ServiceConfiguration() {
    }

    /**
     * The name and service are fixed here; afterwards only the value changes.
     */
    public ServiceConfiguration(Service targetType, String name, String value) {
        this.targetType = targetType;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
