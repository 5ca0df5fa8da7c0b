package com.vmops.internal.service;

import java.util.List;

import com.vmops.model.Event;
import com.vmops.model.User;

/**
 * The notices the portal shows its users.
 */
public interface EventService {

    /** Records a notice for the user: a message key and its arguments. */
    Event createEvent(User user, String message, String messageArguments);

    /** The user's notices, newest first; page is 1-based. */
    List<Event> getEvents(User user, int page, int perPage);
}
