/*
 * Maps a named, coded catalog to the catalogs table, with the times it was created and last
 * updated and the user who created it.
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

@Entity
@Table(name = "catalogs")
public class Catalog implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String code;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @ManyToOne
    private User createdBy;

    /**
     * JPA loads rows through this constructor; code outside the package and its subclasses must
     * use the public one.
     */
    protected Catalog() {
    }

    /**
     * Both timestamps come from the caller; the class never sets or refreshes them itself.
     */
    public Catalog(String name, String code, Date createdAt, Date updatedAt, User createdBy) {
        this.name = name;
        this.code = code;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.createdBy = createdBy;
    }

    public Long getId() {
        return id;
    }
}
