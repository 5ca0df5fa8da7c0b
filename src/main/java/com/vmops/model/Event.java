/*
 * Maps a notice for a user to the events table: a message key and one argument string of up to
 * 4000 characters. The class has no setters, so an event is fixed once built through the public
 * constructor.
 */
package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A notice shown to a user in the portal: a message key and the arguments to fill it with.
 */
@Entity
@Table(name = "events")
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;

    private String message;

    @Column(length = 4000)
    private String messageArguments;

    /**
     * Used by JPA when it loads rows.
     */
    protected Event() {
    }

    /**
     * The arguments are kept as the single string given; nothing here splits or checks them.
     */
    public Event(User user, String message, String messageArguments) {
        this.user = user;
        this.message = message;
        this.messageArguments = messageArguments;
    }

    public Long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageArguments() {
        return messageArguments;
    }
}
