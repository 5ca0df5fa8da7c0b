/*
 * Records a tenant's purchase of a product bundle and the resources provisioned for it. A
 * subscription starts in state NEW with a random uuid. The setters later fill in its state, user,
 * service instance, configuration and renewal date, and addHandle attaches SubscriptionHandle
 * rows. The first handle in list order is taken as the subscription's own resource, while
 * hasActiveHandle scans every handle. equals and hashCode use the uuid alone, not the database id.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tenant's subscription to a product bundle on a service instance; equal subscriptions share the
 * uuid.
 */
@Entity
@Table(name = "subscriptions")
public class Subscription implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State {
        NEW, ACTIVE, TERMINATED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @ManyToOne
    private ProductBundle productBundle;

    private int quantity;

    /** The number of billing periods subscribed for. */
    private int term;

    private boolean autoRenew;

    @ManyToOne
    private Tenant tenant;

    @ManyToOne
    private User user;

    @ManyToOne
    private ServiceInstance serviceInstance;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private State state = State.NEW;

    @Temporal(TemporalType.TIMESTAMP)
    private Date activationDate;

    /** When the subscription is next renewed; never if null. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date nextRenewalDate;

    @ManyToOne
    private User createdBy;

    /** The configuration of the subscribed resource, as a JSON object. */
    @Column(length = 4000)
    private String configurationData;

    /** The handles of the resources, in the order they were attached; the first is its own. */
    @OneToMany(mappedBy = "subscription", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<SubscriptionHandle> handles = new ArrayList<SubscriptionHandle>();

    protected Subscription() {
    }

    /**
     * Leaves user, service instance, configuration and renewal date null and the state NEW; the
     * setters fill them in afterwards.
     */
    public Subscription(ProductBundle productBundle, int quantity, int term, boolean autoRenew, Tenant tenant,
            Date activationDate, User createdBy) {
        this.productBundle = productBundle;
        this.quantity = quantity;
        this.term = term;
        this.autoRenew = autoRenew;
        this.tenant = tenant;
        this.activationDate = activationDate;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public int getQuantity() {
        return quantity;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public void setConfigurationData(String configurationData) {
        this.configurationData = configurationData;
    }

    /**
     * Only appends to the list. The list is mapped by the handle's subscription field, so the
     * handle must already name this subscription, as its constructor does, for the link to be
     * stored; the cascade then saves it along with the subscription.
     */
    public void addHandle(SubscriptionHandle handle) {
        handles.add(handle);
    }

    /** The handle of the subscription's own resource: the first attached, or null. */
    public SubscriptionHandle getHandle() {
        // In memory the order follows the addHandle calls; after loading it is ascending id, so
        // the first attached handle stays first.
        return handles.isEmpty() ? null : handles.get(0);
    }

    public boolean hasActiveHandle() {
        // False for an empty list; true as soon as any one handle, not only the first, is active.
        for (SubscriptionHandle handle : handles) {
            if (handle.isActive()) {
                return true;
            }
        }
        return false;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public Date getNextRenewalDate() {
        return nextRenewalDate;
    }

    public void setNextRenewalDate(Date nextRenewalDate) {
        this.nextRenewalDate = nextRenewalDate;
    }

    @Override
    public boolean equals(Object other) {
        // Two subscriptions with the same uuid are equal even if their other fields differ; a null
        // argument fails the instanceof test and gives false.
        return other instanceof Subscription && uuid.equals(((Subscription) other).getUuid());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
