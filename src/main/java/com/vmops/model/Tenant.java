/*
 * Holds a customer account: its name, type, owner, address, currency, state and branding, plus its
 * links to users, service handles and billing terms. Two fields are guarded against change:
 * setAccountId refuses to replace an account id that is already set, and setCurrency refuses to
 * change the currency code of a saved tenant that already has one. Only the increment and reset
 * methods move the payment alert counter. Requests name a tenant by its random uuid, not by its
 * database id.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A customer account of the portal.
 */
@Entity
@Table(name = "tenants")
public class Tenant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The account id of the service provider's own tenant. */
    public static final String SYSTEM_TENANT_ACCOUNT_ID = "00000000";

    public enum State {
        NEW, ACTIVE, LOCKED, SUSPENDED, TERMINATED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    /**
     * Nullable, and the constructor leaves it unset; setAccountId fills it in later.
     */
    @Column(unique = true, length = 64)
    private String accountId;

    @NotEmpty
    @Column(length = 255)
    private String name;

    @NotNull
    @ManyToOne
    private AccountType accountType;

    @ManyToOne
    @JoinColumn(nullable = false)
    private User owner;

    /**
     * Saved and removed together with the tenant because of the cascade.
     */
    @OneToOne(cascade = CascadeType.ALL)
    private Address address;

    private boolean syncBillingAddress;

    @ManyToOne
    private CurrencyValue currency;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private State state = State.NEW;

    /** The channel the account was signed up through; its prices apply to the account. */
    @ManyToOne
    private Channel sourceChannel;

    private String memo;

    /** The address the account was signed up from. */
    private String remoteAddress;

    /** The account's branding: its logo, its favicon and the path of its own portal pages. */
    @Column(length = 1024)
    private String imagePath;

    @Column(length = 1024)
    private String faviconPath;

    @Column(length = 1024)
    private String path;

    private Integer maxUsers;

    /** The payment alerts raised since the account last paid; the payment run gives up at a maximum. */
    @Column(columnDefinition = "integer default 0")
    private int paymentAlertsCounter;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @ManyToOne
    @JoinColumn(nullable = false)
    private User createdBy;

    @ManyToOne
    private User updatedBy;

    /**
     * Mapped by the user's tenant field and not cascaded, so adding to this list neither saves a
     * user nor links it; User.setTenant does the linking.
     */
    @OneToMany(mappedBy = "tenant")
    private List<User> users = new ArrayList<User>();

    /**
     * Mapped by the handle's tenant field. addHandle only adds to the set, so
     * TenantHandle.setTenant must also be called for the link to be stored; the cascade then saves
     * the handle with the tenant.
     */
    @OneToMany(mappedBy = "tenant", cascade = CascadeType.ALL)
    private Set<TenantHandle> tenantHandles = new HashSet<TenantHandle>();

    /**
     * The foreign key lives on TenantExtraInformation and is unique there, so a tenant has at most
     * one; this stays null until such a row exists.
     */
    @OneToOne(mappedBy = "tenant", cascade = CascadeType.ALL)
    private TenantExtraInformation tenantExtraInformation;

    protected Tenant() {
    }

    /**
     * Leaves the account id, source channel and branding unset, the state NEW and the payment
     * counter at 0.
     */
    public Tenant(String name, AccountType accountType, User owner, Address address, boolean syncBillingAddress,
            CurrencyValue currency, User createdBy) {
        this.name = name;
        this.accountType = accountType;
        this.owner = owner;
        this.address = address;
        this.syncBillingAddress = syncBillingAddress;
        this.currency = currency;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    /** How requests name the tenant: by its uuid. */
    public String getParam() {
        return uuid;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * An account id, once given, stays: only an unset one may be set.
     */
    public void setAccountId(String accountId) {
        // Setting the same value again is allowed, and while no id is set any value passes, null
        // included. Example: starting from null, A1 is accepted; A1 again passes; B2 or null then
        // throws.
        if (this.accountId != null && !this.accountId.equals(accountId)) {
            throw new IllegalArgumentException("The account id of a tenant cannot be changed");
        }
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Address getAddress() {
        return address;
    }

    public boolean isSyncBillingAddress() {
        return syncBillingAddress;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }

    /**
     * The currency of a saved tenant is fixed once it has one.
     */
    public void setCurrency(CurrencyValue currency) {
        // The guard applies only once the tenant has a database id and a currency; before saving,
        // or while the currency is null, any value passes. Currencies are compared by code, so
        // another CurrencyValue object with the same code is accepted, while null or a different
        // code throws.
        if (id != null && this.currency != null
                && (currency == null || !this.currency.getCurrencyCode().equals(currency.getCurrencyCode()))) {
            throw new IllegalArgumentException("The currency of a tenant cannot be changed");
        }
        this.currency = currency;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Channel getSourceChannel() {
        return sourceChannel;
    }

    public void setSourceChannel(Channel sourceChannel) {
        this.sourceChannel = sourceChannel;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setFaviconPath(String faviconPath) {
        this.faviconPath = faviconPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMaxUsers(Integer maxUsers) {
        this.maxUsers = maxUsers;
    }

    public int getPaymentAlertsCounter() {
        return paymentAlertsCounter;
    }

    public void incrementPaymentAlertsCounter() {
        // No upper limit here; the count only grows until resetPaymentAlertsCounter sets it back
        // to 0.
        paymentAlertsCounter++;
    }

    public void resetPaymentAlertsCounter() {
        paymentAlertsCounter = 0;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public List<User> getUsers() {
        return users;
    }

    public Set<TenantHandle> getTenantHandles() {
        return tenantHandles;
    }

    public void setTenantHandles(Set<TenantHandle> tenantHandles) {
        this.tenantHandles = tenantHandles;
    }

    public void addHandle(TenantHandle handle) {
        tenantHandles.add(handle);
    }

    /** The account's billing terms; null if it has none. */
    public TenantExtraInformation getTenantExtraInformation() {
        return tenantExtraInformation;
    }
}
