/*
 * Maps one setting to the configurations table: a unique, non-null name and a value of up to 4000
 * characters, of which only the value has a setter.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One portal setting, stored by its dotted name.
 */
@Entity
@Table(name = "configurations")
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private String name;

    @Column(length = 4000)
    private String value;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Stores the value as given; nothing here checks it against the 4000-character column length.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
