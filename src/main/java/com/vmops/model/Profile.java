package com.vmops.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A named set of authorities (ROLE_... names) that users are given through their profile.
 */
@Entity
@Table(name = "profiles")
public class Profile implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A second profile with the same name fails on insert.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /** Read by a select of its own, so that queries for users do not repeat a user per authority. */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "profile_authorities", joinColumns = @JoinColumn(name = "profile_id"))
    @Column(name = "authority", nullable = false)
    private Set<String> authorities = new HashSet<String>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live set, not a copy: authorities added or removed here are saved with the profile.
     */
    public Set<String> getAuthorities() {
        return authorities;
    }
}
