/*
 * Maps a sales channel to the channels table and holds the revisions of its price list, which
 * cascade with every operation on the channel.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "channels")
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /** The channel of accounts that sign up without naming one. */
    private boolean defaultChannel;

    /** The revisions of the channel's price list. */
    @OneToMany(mappedBy = "channel", cascade = CascadeType.ALL)
    private List<Revision> revisions = new ArrayList<Revision>();

    public Long getId() {
        return id;
    }

    /**
     * Returns the live list; Revision's channel field owns the link, so a revision added here is
     * saved against this channel only if that field points here.
     */
    public List<Revision> getRevisions() {
        return revisions;
    }
}
