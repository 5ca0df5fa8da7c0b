/*
 * Maps a catalog category row with a database-generated id and a name; only the id is readable
 * here, and no method sets or returns the name.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A group of products in the catalog, e.g. compute or storage.
 */
@Entity
@Table(name = "product_categories")
public class ProductCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    public Long getId() {
        return id;
    }
}
