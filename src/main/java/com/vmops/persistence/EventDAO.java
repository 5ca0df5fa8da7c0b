package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Event;
import com.vmops.model.User;

/**
 * Event look-ups, adding a per-user page to the generic operations.
 */
public interface EventDAO extends GenericDAO<Event> {

    /** The user's events, newest first; page is 1-based, and perPage 0 gives all. */
    List<Event> findByUser(User user, int page, int perPage);
}
