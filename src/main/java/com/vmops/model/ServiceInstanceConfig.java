/*
 * Stores one named configuration value for a service instance, with links to the service, the
 * instance, the metadata entry that defines the property, and whatever set the value. Hibernate's
 * @Any mapping lets that setter be either a Service or an AccountType, kept as a type label plus
 * an id rather than as one foreign key. Every link is set through a plain setter, and nothing here
 * ties the name to the metadata's name.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * The value of one configuration property on a service instance, set by the service or by an
 * account type.
 */
@Entity
@Table(name = "service_instance_configs")
public class ServiceInstanceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String value;

    @ManyToOne
    private Service service;

    @ManyToOne
    private ServiceInstance serviceInstance;

    /**
     * Typed as the base class, so any metadata subclass, such as ServiceConfigurationMetadata, can
     * be linked.
     */
    @ManyToOne
    private BaseServiceConfigurationMetadata serviceConfigMetadata;

    /**
     * configurer_type holds the label Service or AccountType, which both fit in 16 characters, and
     * configurer_id the long id of that row; an implementation of the interface outside these two
     * has no label to be stored with.
     */
    @Any(metaColumn = @Column(name = "configurer_type", length = 16))
    @AnyMetaDef(idType = "long", metaType = "string", metaValues = {
            @MetaValue(value = "Service", targetEntity = Service.class),
            @MetaValue(value = "AccountType", targetEntity = AccountType.class) })
    @JoinColumn(name = "configurer_id")
    private ServiceInstanceConfigurer serviceInstanceConfigurer;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    /**
     * This field is what writes the instance's key into the service_instance_configs row, since
     * ServiceInstance maps its collection by it.
     */
    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public BaseServiceConfigurationMetadata getServiceConfigMetadata() {
        return serviceConfigMetadata;
    }

    public void setServiceConfigMetadata(BaseServiceConfigurationMetadata serviceConfigMetadata) {
        this.serviceConfigMetadata = serviceConfigMetadata;
    }

    public ServiceInstanceConfigurer getServiceInstanceConfigurer() {
        return serviceInstanceConfigurer;
    }

    public void setServiceInstanceConfigurer(ServiceInstanceConfigurer serviceInstanceConfigurer) {
        this.serviceInstanceConfigurer = serviceInstanceConfigurer;
    }
}
