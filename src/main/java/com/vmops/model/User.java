/*
 * Stores a portal user and plugs it into Spring Security as a UserDetails. Passwords always pass
 * through setPassword, the constructor included, so the field only ever holds a salted hash, and
 * authenticate checks a clear-text guess against it. getAuthorization builds link tokens from the
 * uuid, that hash and a time, so the tokens stop matching once the password is reset. Authorities
 * come from the profile, and of the four account flags only enabled can be false.
 */
package com.vmops.model;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.StandardPasswordEncoder;

/**
 * A person who signs in to the portal; the authorities come from the profile. The password is kept
 * only as a salted hash.
 */
@Entity
@Table(name = "users")
public class User implements UserDetails {

    private static final long serialVersionUID = 1L;

    /**
     * One shared encoder. Each encode call picks a fresh random salt, so hashing the same password
     * twice gives different strings, and every check must go through matches.
     */
    private static final PasswordEncoder PASSWORD_ENCODER = new StandardPasswordEncoder();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 36)
    private String uuid = UUID.randomUUID().toString();

    @Column(nullable = false, unique = true)
    private String username;

    private String firstName;

    private String lastName;

    private String email;

    private String password;

    private String phone;

    private String timeZone;

    private Locale locale;

    @OneToOne(cascade = CascadeType.ALL)
    private Address address;

    @ManyToOne
    private Tenant tenant;

    @ManyToOne
    private Profile profile;

    @ManyToOne
    private User createdBy;

    /**
     * Has no initial value, so a new user stays disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    /** Defaults to false in the schema, for rows written without it (fixtures). */
    @Column(columnDefinition = "boolean default false")
    private boolean emailVerified;

    @Column(columnDefinition = "boolean default false")
    private boolean trial;

    /**
     * Mapped by the handle's user field, so addHandle alone does not store the link. The handle
     * must name this user, and the cascade then saves it with the user.
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
    private Set<UserHandle> userHandles = new HashSet<UserHandle>();

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    protected User() {
    }

    public User(String firstName, String lastName, String email, String username, String password, String phone,
            String timeZone, Tenant tenant, Profile profile, User createdBy) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.username = username;
        // A null password leaves the field null, and authenticate then always returns false.
        setPassword(password);
        this.phone = phone;
        this.timeZone = timeZone;
        this.tenant = tenant;
        this.profile = profile;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    /** The key by which the portal's pages and links name the user. */
    public String getParam() {
        return uuid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /** The salted hash of the password, null if the user has none. */
    @Override
    public String getPassword() {
        return password;
    }

    /** Keeps the hash of the clear-text password. */
    public void setPassword(String password) {
        // Each call produces a new hash, even for the same clear text, so any call also changes
        // the tokens that getAuthorization returns.
        this.password = password == null ? null : PASSWORD_ENCODER.encode(password);
    }

    public boolean authenticate(String password) {
        // False when either side is null. Otherwise the encoder hashes the guess again with the
        // salt held in the stored hash and compares the two.
        return this.password != null && password != null && PASSWORD_ENCODER.matches(password, this.password);
    }

    /**
     * The token of a link sent to the user at genTime (0 for a link that does not expire): it
     * depends on the user, the password and genTime, so it is void once the password changes.
     */
    public String getAuthorization(long genTime) {
        try {
            // The input is the uuid, the stored hash and genTime joined by colons, for example the
            // uuid, then the hash, then 0 for a link that does not expire. A change to any one of
            // them gives an unrelated digest.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (uuid + ':' + password + ':' + genTime).getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number. The hex form drops leading zeros, so
            // the token can be shorter than 64 characters.
            return new BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public Set<UserHandle> getUserHandles() {
        return userHandles;
    }

    public void setUserHandles(Set<UserHandle> userHandles) {
        this.userHandles = userHandles;
    }

    public void addHandle(UserHandle handle) {
        userHandles.add(handle);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        // A user without a profile has no authorities: the result is an empty list, not null.
        if (profile != null) {
            for (String authority : profile.getAuthorities()) {
                // Each authority string of the profile becomes one SimpleGrantedAuthority, in the
                // profile's order.
                authorities.add(new SimpleGrantedAuthority(authority));
            }
        }
        return authorities;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAccountNonExpired() {
        // Expiry, locking and credential age are not tracked, so these three flags always report
        // true.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }
}
