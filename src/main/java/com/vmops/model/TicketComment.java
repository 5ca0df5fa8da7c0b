/*
 * Stores one comment text together with its ticket and its author. The constructor sets all three,
 * and no setter changes them afterwards.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A remark added to a ticket by a user.
 */
@Entity
@Table(name = "ticket_comments")
public class TicketComment implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Each comment points to its ticket; Ticket holds no list of its comments.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    private Ticket ticket;

    /**
     * Required and capped at 4000 characters by the column definition.
     */
    @Column(nullable = false, length = 4000)
    private String comment;

    @ManyToOne
    @JoinColumn(nullable = false)
    private User author;

    protected TicketComment() {
    }

    public TicketComment(Ticket ticket, String comment, User author) {
        this.ticket = ticket;
        this.comment = comment;
        this.author = author;
    }

    public String getComment() {
        return comment;
    }
}
