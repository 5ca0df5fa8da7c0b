/*
 * Stores a support case with its subject, optional description, source, status and the user it was
 * raised for. The constructor does not set the case number; it comes from setCaseNumber. The
 * status starts at NEW, and setStatus changes it without checking the transition.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A support case raised for a user; the case number is how users and the support desk name it.
 */
@Entity
@Table(name = "tickets")
public class Ticket implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum TicketStatus {
        NEW, WORKING, ESCALATED, CLOSED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and declared not null, but the constructor leaves it null, so setCaseNumber must run
     * before the ticket is stored.
     */
    @Column(nullable = false, unique = true, length = 32)
    private String caseNumber;

    @Column(nullable = false)
    private String subject;

    @Column(length = 4000)
    private String description;

    /** Where the ticket was raised, e.g. WEB. */
    private String source;

    /**
     * Stored by enum name, so renaming a constant breaks rows already stored under the old name.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private TicketStatus status = TicketStatus.NEW;

    /** The user the ticket was raised for. */
    @ManyToOne
    @JoinColumn(nullable = false)
    private User user;

    protected Ticket() {
    }

    /**
     * Leaves caseNumber null and the status NEW; the user must be non-null when the ticket is
     * stored, because its join column is not null.
     */
    public Ticket(String subject, String description, String source, User user) {
        this.subject = subject;
        this.description = description;
        this.source = source;
        this.user = user;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public TicketStatus getStatus() {
        return status;
    }

    public void setStatus(TicketStatus status) {
        this.status = status;
    }

    public User getUser() {
        return user;
    }
}
