/*
 * Maps a postal address to the addresses table; the constructor fills every field except the id,
 * which the database assigns through an identity column when the row is inserted.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "addresses")
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String street1;

    private String street2;

    private String city;

    private String state;

    private String postalCode;

    private String country;

    /**
     * JPA creates instances through this public no-argument constructor when it loads rows; every
     * field starts null.
     */
    public Address() {
    }

    public Address(String street1, String street2, String city, String state, String postalCode, String country) {
        this.street1 = street1;
        this.street2 = street2;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
    }

    /**
     * Null until the address has been persisted.
     */
    public Long getId() {
        return id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
