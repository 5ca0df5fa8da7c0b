package com.vmops.internal.service;

import java.util.List;
import java.util.Map;

import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;
import com.vmops.model.User;

/**
 * The ticketing system behind the portal's support pages; it stores and finds tickets and leaves
 * the checks of who may do what to SupportService. The portal's own one keeps them in its database.
 */
public interface TicketService {

    /** What the ticketing system lets the portal do with tickets. */
    enum Capability {
        /**
         * CRUD: the portal may create, read, update and list tickets.
         */
        CRUD
    }

    Capability getCapability();

    /** Stores a new ticket under a new case number. */
    Ticket create(Ticket ticket);

    /**
     * Stores changes to a ticket that already has a case number from create.
     */
    Ticket update(Ticket ticket);

    /** The ticket with the case number, or null. */
    Ticket get(String caseNumber);

    /**
     * One page of the tickets in the statuses raised for the users or for users of the tenants (see
     * TicketDAO#find). The response attribute "queryLocator" is set to the next page while the
     * page is full, and removed once the list is complete.
     */
    List<Ticket> list(int page, int perPage, List<Ticket.TicketStatus> statuses, List<User> users,
            List<Tenant> tenants, String orderBy, String direction, Map<String, String> responseAttribute);

    /**
     * Adds the author's comment; listComments returns comments oldest first.
     */
    TicketComment createComment(Ticket ticket, String comment, User author);

    /** The comments on the ticket, oldest first. */
    List<TicketComment> listComments(Ticket ticket);
}
