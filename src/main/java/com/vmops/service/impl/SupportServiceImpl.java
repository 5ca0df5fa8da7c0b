/*
 * Guards ticket operations with the signed-in user's rights before passing them to the ticket
 * service. The actor is read from the Spring Security context: creating, reading, commenting and
 * listing comments need the actor to act for the ticket's user, editing needs the owner or a
 * service provider, and closing needs an administrator of the owner's tenant. Listing turns the
 * requested users into a filter of individual users and whole tenants, or into no user filter when
 * a service provider is among them.
 */
package com.vmops.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.TicketService;
import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;
import com.vmops.model.User;
import com.vmops.persistence.TenantDAO;
import com.vmops.service.AuthorityService;
import com.vmops.service.SupportService;
import com.vmops.service.exceptions.TicketServiceException;

@Service
@Transactional
public class SupportServiceImpl implements SupportService {

    @Autowired
    private TicketService ticketService;

    @Autowired
    private AuthorityService authorityService;

    @Autowired
    private TenantDAO tenantDAO;

    @Override
    public Ticket create(String subject, String description, String source, User forUser) {
        User actor = getActor();
        // Raising a ticket for oneself, or for a user of a tenant the actor administers, is
        // allowed.
        if (!authorityService.mayActFor(actor, forUser)) {
            throw new TicketServiceException(actor.getUsername() + " may not raise tickets for "
                    + forUser.getUsername());
        }
        return ticketService.create(new Ticket(subject, description, source, forUser));
    }

    @Override
    public Ticket update(Ticket ticket, User forUser) {
        User actor = getActor();
        // Rights are judged on the stored ticket's owner, not on the user given with the request,
        // after getStored has checked access.
        User owner = getStored(actor, ticket, forUser).getUser();
        // Whether the ticket is being closed is read from the status on the incoming ticket:
        // closing needs an administrator of the owner's tenant (service providers pass too), while
        // any other change needs the owner or a service provider.
        boolean allowed = ticket.getStatus() == Ticket.TicketStatus.CLOSED ? authorityService.administers(actor,
                owner.getTenant()) : actor.getId().equals(owner.getId()) || authorityService.isServiceProvider(actor);
        if (!allowed) {
            throw new TicketServiceException(actor.getUsername() + " may not "
                    + (ticket.getStatus() == Ticket.TicketStatus.CLOSED ? "close" : "edit") + " ticket "
                    + ticket.getCaseNumber());
        }
        return ticketService.update(ticket);
    }

    @Override
    public Ticket get(String caseNumber) {
        User actor = getActor();
        Ticket ticket = ticketService.get(caseNumber);
        // A ticket that is not found comes back as null without a rights check.
        if (ticket != null && !authorityService.mayActFor(actor, ticket.getUser())) {
            throw new TicketServiceException("Ticket " + caseNumber + " is not open to " + actor.getUsername());
        }
        return ticket;
    }

    @Override
    public List<Ticket> list(int page, int perPage, List<Ticket.TicketStatus> statuses, List<User> users,
            String orderBy, String direction, Map<String, String> responseAttribute) {
        User actor = getActor();
        List<User> raisedFor = new ArrayList<User>();
        List<Tenant> tenants = new ArrayList<Tenant>();
        // Each user is checked before any filtering, so one refused user rejects the whole
        // listing.
        for (User user : users) {
            if (!authorityService.mayActFor(actor, user)) {
                throw new TicketServiceException(actor.getUsername() + " may not list the tickets of "
                        + user.getUsername());
            }
            if (authorityService.isServiceProvider(user)) {
                // A service provider among the users drops the user filter (null) for the rest of
                // the loop; tenants collected before it stay, and later users add nothing.
                raisedFor = null;
            } else if (raisedFor != null) {
                // A tenant admin widens the filter to its whole tenant, while other users add only
                // themselves: an admin of tenant T and a plain user U give tenants [T] and users
                // [U].
                if (authorityService.administers(user, user.getTenant())) {
                    tenants.add(user.getTenant());
                } else {
                    raisedFor.add(user);
                }
            }
        }
        return ticketService.list(page, perPage, statuses, raisedFor, tenants, orderBy, direction, responseAttribute);
    }

    @Override
    public TicketService.Capability getTicketCapability() {
        return ticketService.getCapability();
    }

    @Override
    public TicketComment createComment(Ticket ticket, String comment, User author) {
        // The comment goes onto the stored ticket, not the caller's copy.
        return ticketService.createComment(getStored(getActor(), ticket, author), comment, author);
    }

    @Override
    public List<TicketComment> listComments(Ticket ticket, User forUser) {
        return ticketService.listComments(getStored(getActor(), ticket, forUser));
    }

    @Override
    public Tenant getEffectiveTenant(String tenantParam) {
        // Only a service provider may pick a tenant by UUID; anyone else gets null.
        return authorityService.isServiceProvider(getActor()) ? tenantDAO.findByUuid(tenantParam) : null;
    }

    /** The stored ticket, if the actor may act for the user and the user may see the ticket. */
    private Ticket getStored(User actor, Ticket ticket, User forUser) {
        Ticket stored = ticketService.get(ticket.getCaseNumber());
        // Two checks apply: the actor acts for the given user, and that user acts for the ticket
        // owner. A tenant admin working for a user of the same tenant on that user's ticket passes
        // both.
        if (stored == null || !authorityService.mayActFor(actor, forUser)
                || !authorityService.mayActFor(forUser, stored.getUser())) {
            throw new TicketServiceException("Ticket " + ticket.getCaseNumber() + " is not open to "
                    + actor.getUsername() + " for " + forUser.getUsername());
        }
        return stored;
    }

    private User getActor() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication, or a principal that is not a User, is refused.
        if (authentication == null || !(authentication.getPrincipal() instanceof User)) {
            throw new TicketServiceException("Only signed-in users may work on tickets");
        }
        return (User) authentication.getPrincipal();
    }
}
