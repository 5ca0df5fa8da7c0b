/*
 * Stores support tickets and their comments through DAOs and reports full CRUD capability. A
 * ticket gets its case number from the DAO just before its first save, and lookups go by that case
 * number. list also keeps a paging hint in the caller's response map.
 */
package com.vmops.internal.service.impl;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.TicketService;
import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;
import com.vmops.model.User;
import com.vmops.persistence.TicketCommentDAO;
import com.vmops.persistence.TicketDAO;

/**
 * The portal's own ticketing system: tickets and their comments are rows of the portal database.
 */
@Service
@Transactional
public class TicketServiceImpl implements TicketService {

    private static final String QUERY_LOCATOR = "queryLocator";

    @Autowired
    private TicketDAO ticketDAO;

    @Autowired
    private TicketCommentDAO ticketCommentDAO;

    @Override
    public Capability getCapability() {
        return Capability.CRUD;
    }

    @Override
    public Ticket create(Ticket ticket) {
        // The case number is assigned here, so any value the caller set is replaced.
        ticket.setCaseNumber(ticketDAO.nextCaseNumber());
        return ticketDAO.save(ticket);
    }

    @Override
    public Ticket update(Ticket ticket) {
        return ticketDAO.merge(ticket);
    }

    @Override
    public Ticket get(String caseNumber) {
        return ticketDAO.findByCaseNumber(caseNumber);
    }

    @Override
    public List<Ticket> list(int page, int perPage, List<Ticket.TicketStatus> statuses, List<User> users,
            List<Tenant> tenants, String orderBy, String direction, Map<String, String> responseAttribute) {
        List<Ticket> tickets = ticketDAO.find(statuses, users, tenants, orderBy, direction, page, perPage);
        if (responseAttribute != null) {
            // A full page suggests more rows, so the next page number is handed back, with page 0
            // counted as page 1: page 0 or 1 with 20 of 20 rows gives 2. A short page or a perPage
            // of 0 removes the hint.
            if (perPage > 0 && tickets.size() == perPage) {
                responseAttribute.put(QUERY_LOCATOR, String.valueOf(Math.max(page, 1) + 1));
            } else {
                responseAttribute.remove(QUERY_LOCATOR);
            }
        }
        return tickets;
    }

    @Override
    public TicketComment createComment(Ticket ticket, String comment, User author) {
        return ticketCommentDAO.save(new TicketComment(ticket, comment, author));
    }

    @Override
    public List<TicketComment> listComments(Ticket ticket) {
        return ticketCommentDAO.findByTicket(ticket);
    }
}
