package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;

public interface TicketCommentDAO extends GenericDAO<TicketComment> {

    /** The comments on the ticket, oldest first. */
    List<TicketComment> findByTicket(Ticket ticket);
}
