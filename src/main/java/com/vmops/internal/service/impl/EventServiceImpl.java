/*
 * Records user events and pages through a user's events, passing both straight to the event DAO.
 */
package com.vmops.internal.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.EventService;
import com.vmops.model.Event;
import com.vmops.model.User;
import com.vmops.persistence.EventDAO;

@Service
@Transactional
public class EventServiceImpl implements EventService {

    @Autowired
    private EventDAO eventDAO;

    @Override
    public Event createEvent(User user, String message, String messageArguments) {
        return eventDAO.save(new Event(user, message, messageArguments));
    }

    @Override
    public List<Event> getEvents(User user, int page, int perPage) {
        // Paging arguments are handed through unchanged; how page numbers start is up to the DAO.
        return eventDAO.findByUser(user, page, perPage);
    }
}
