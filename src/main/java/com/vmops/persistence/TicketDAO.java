package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.User;

public interface TicketDAO extends GenericDAO<Ticket> {

    Ticket findByCaseNumber(String caseNumber);

    /** A case number no ticket has had. */
    String nextCaseNumber();

    /**
     * The tickets in one of the statuses (null or empty: any) raised for one of the users or for a
     * user of one of the tenants (users null: every ticket), ordered by the property (empty: newest
     * first) in the direction ("desc" or ascending), one page of them (page 1 first; perPage 0: all).
     */
    List<Ticket> find(List<Ticket.TicketStatus> statuses, List<User> users, List<Tenant> tenants, String orderBy,
            String direction, int page, int perPage);
}
