/*
 * Describes a registered service type and owns, through cascading one-to-many links, its
 * configuration metadata, version records, units of measure, usage types, resource types and
 * discriminators, so persisting or removing a service carries these along. Child constructors in
 * the package add themselves to these collections: ServiceUsageType and ServiceResourceType append
 * to the ordered lists, and ServiceDiscriminator writes the package-private discriminator set. The
 * discriminator lookups split that one set by whether an entry has a usage type.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * A kind of cloud or OSS service the portal connects to, with the usage it meters and the
 * configuration its instances take.
 */
@Entity
@Table(name = "services")
public class Service implements Serializable, ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A random UUID is assigned when the object is built, before any save, so it exists while the
     * database id is still null; 36 characters fits the hyphenated text form.
     */
    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    private String serviceName;

    /** What the service does, e.g. IAAS or PAYMENT_GATEWAY. */
    private String category;

    /** CLOUD or OSS. */
    private String type;

    /** The version of the descriptor the service was registered or last updated with. */
    private String vendorVersion;

    /** The bean name of the connector factory in the OSGi service registry. */
    private String adapterRef;

    /**
     * Without mappedBy, the service_id foreign key lives on the metadata table but is written from
     * this side; the account control metadata below is mapped the same way.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "service_id")
    private Set<ServiceConfigurationMetadata> serviceConfigurationMetadata = new HashSet<ServiceConfigurationMetadata>();

    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "service_id")
    private Set<AccountControlServiceConfigMetadata> accountControlServiceConfigMetadata = new HashSet<AccountControlServiceConfigMetadata>();

    /**
     * mappedBy makes the child's service field the owner of the link, so a child added here
     * without its service set is stored without a service_id.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private Set<ServiceVersionInfo> serviceVersionInfo = new HashSet<ServiceVersionInfo>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    private Set<ServiceUsageTypeUom> serviceUsageTypeUoms = new HashSet<ServiceUsageTypeUom>();

    /**
     * Loaded ordered by id, so usage types come back in the order their rows were inserted;
     * resource types below do the same.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceUsageType> serviceUsageTypes = new ArrayList<ServiceUsageType>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<ServiceResourceType> serviceResourceTypes = new ArrayList<ServiceResourceType>();

    /**
     * Package-private so ServiceDiscriminator's constructor can add to it directly; no getter
     * returns the whole set.
     */
    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL)
    Set<ServiceDiscriminator> serviceDiscriminators = new HashSet<ServiceDiscriminator>();

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    public void setVendorVersion(String vendorVersion) {
        this.vendorVersion = vendorVersion;
    }

    public String getAdapterRef() {
        return adapterRef;
    }

    public void setAdapterRef(String adapterRef) {
        this.adapterRef = adapterRef;
    }

    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetadata() {
        return serviceConfigurationMetadata;
    }

    public Set<AccountControlServiceConfigMetadata> getAccountControlServiceConfigMetadata() {
        return accountControlServiceConfigMetadata;
    }

    /** The versions of the descriptor that were installed or refused. */
    public Set<ServiceVersionInfo> getServiceVersionInfo() {
        return serviceVersionInfo;
    }

    public Set<ServiceUsageTypeUom> getServiceUsageTypeUoms() {
        return serviceUsageTypeUoms;
    }

    public List<ServiceUsageType> getServiceUsageTypes() {
        return serviceUsageTypes;
    }

    public List<ServiceResourceType> getServiceResourceTypes() {
        return serviceResourceTypes;
    }

    /** The discriminators of all usage types. */
    public Set<ServiceDiscriminator> getServiceUsageTypeDiscriminator() {
        // Builds a new set on each call, so changes to the result do not alter the service's own
        // set.
        Set<ServiceDiscriminator> discriminators = new HashSet<ServiceDiscriminator>();
        for (ServiceDiscriminator discriminator : serviceDiscriminators) {
            if (discriminator.getServiceUsageType() != null) {
                discriminators.add(discriminator);
            }
        }
        return discriminators;
    }

    /** The discriminators of one usage type. */
    public Set<ServiceDiscriminator> getServiceUsageTypeDiscriminator(ServiceUsageType serviceUsageType) {
        Set<ServiceDiscriminator> discriminators = new HashSet<ServiceDiscriminator>();
        for (ServiceDiscriminator discriminator : serviceDiscriminators) {
            // Matches by object identity, so the argument must be the very instance the
            // discriminator holds; a null argument matches the discriminators without a usage
            // type.
            if (discriminator.getServiceUsageType() == serviceUsageType) {
                discriminators.add(discriminator);
            }
        }
        return discriminators;
    }

    /** The discriminators of the resource components, tied to no usage type. */
    public Set<ServiceDiscriminator> getServiceComponentDiscriminator() {
        // Passing null reuses the identity test to collect the discriminators whose usage type is
        // unset.
        return getServiceUsageTypeDiscriminator(null);
    }
}
