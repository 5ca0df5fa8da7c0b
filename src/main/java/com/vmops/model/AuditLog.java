package com.vmops.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One recorded change to an audited entity: the values of its properties (its associations aside)
 * before and after, one "property=value" line each, kept whole however long they are.
 */
@Entity
@Table(name = "audit_logs")
public class AuditLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only inserts and updates are recorded; there is no delete action.
     */
    public enum Action {
        INSERT, UPDATE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String entityName;

    @Column(nullable = false)
    private Long entityId;

    /**
     * Stored by constant name in at most 16 characters, so renaming a constant leaves old rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Action action;

    @Lob
    private String oldValue;

    @Lob
    private String newValue;

    /** Who made the change, if it was made by a user. */
    @ManyToOne
    private User user;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    /**
     * For JPA only.
     */
    protected AuditLog() {
    }

    /**
     * entityId and createdAt are left unset. entityId must be set by setEntityId before the row is
     * written, because its column is not nullable.
     */
    public AuditLog(String entityName, Action action, String oldValue, String newValue, User user) {
        this.entityName = entityName;
        this.action = action;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.user = user;
    }

    /** The id of a new row is known only once it is written. */
    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
