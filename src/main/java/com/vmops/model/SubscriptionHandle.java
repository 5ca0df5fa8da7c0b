/*
 * Links one subscription to a resource through the resource's handle, the service instance's uuid
 * and the resource type name. It also records who created the link and, once it is switched off,
 * when and by whom. A handle starts active; deactivation is recorded through three separate
 * setters, none of which checks the others.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Ties a subscription to the resource a service instance provisioned for it.
 */
@Entity
@Table(name = "subscription_handles")
public class SubscriptionHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Subscription subscription;

    /** The resource's id on the service instance. */
    private String resourceHandle;

    private String serviceInstanceUuid;

    private String resourceTypeName;

    @ManyToOne
    private User createdBy;

    /**
     * New handles count as active, so Subscription.hasActiveHandle turns true as soon as one is
     * attached.
     */
    private boolean active = true;

    @Temporal(TemporalType.TIMESTAMP)
    private Date deactivatedAt;

    @ManyToOne
    private User deactivatedBy;

    protected SubscriptionHandle() {
    }

    /**
     * Sets the owning side of the link but does not add itself to the subscription's list.
     * Subscription.addHandle does that, so both calls are needed for the in-memory list to see the
     * handle.
     */
    public SubscriptionHandle(Subscription subscription, String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName, User createdBy) {
        this.subscription = subscription;
        this.resourceHandle = resourceHandle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceTypeName = resourceTypeName;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Clearing the flag does not fill deactivatedAt or deactivatedBy; their own setters must be
     * called as well.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    public User getDeactivatedBy() {
        return deactivatedBy;
    }

    public void setDeactivatedBy(User deactivatedBy) {
        this.deactivatedBy = deactivatedBy;
    }
}
