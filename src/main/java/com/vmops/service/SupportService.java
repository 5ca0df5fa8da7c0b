package com.vmops.service;

import java.util.List;
import java.util.Map;

import com.vmops.internal.service.TicketService;
import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;
import com.vmops.model.User;

/**
 * The portal's support desk. The acting user may work on the tickets of a user it may act for
 * (AuthorityService#mayActFor); what it is refused raises a TicketServiceException.
 */
public interface SupportService {

    /**
     * Raises a ticket for forUser; the acting user must be one who may act for it.
     */
    Ticket create(String subject, String description, String source, User forUser);

    /**
     * Saves the changes to the user's ticket. Closing it is for those who administer the user's
     * tenant; any other change for the user itself and the service provider.
     */
    Ticket update(Ticket ticket, User forUser);

    /** The ticket with the case number, or null. */
    Ticket get(String caseNumber);

    /**
     * The tickets in the statuses that the users see: all of them for a service-provider user,
     * those of its tenant for a tenant administrator, otherwise those raised for the user. Paging,
     * ordering and the response attributes are those of TicketService#list.
     */
    List<Ticket> list(int page, int perPage, List<Ticket.TicketStatus> statuses, List<User> users, String orderBy,
            String direction, Map<String, String> responseAttribute);

    /**
     * The capabilities of the TicketService behind the desk.
     */
    TicketService.Capability getTicketCapability();

    /**
     * Adds the comment to the ticket under the author's name.
     */
    TicketComment createComment(Ticket ticket, String comment, User author);

    /**
     * The ticket's comments, under the same acting-for rule as its tickets.
     */
    List<TicketComment> listComments(Ticket ticket, User forUser);

    /**
     * The tenant, named by its param, that a service-provider user works on; null for a tenant's
     * users, who work on their own.
     */
    Tenant getEffectiveTenant(String tenantParam);
}
