/*
 * Lists the comments of one ticket, ordered by ascending id, through a Criteria query that
 * compares the ticket for equality.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Ticket;
import com.vmops.model.TicketComment;
import com.vmops.persistence.TicketCommentDAO;

@Repository
public class TicketCommentDAOImpl extends GenericHibernateDAO<TicketComment> implements TicketCommentDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<TicketComment> findByTicket(Ticket ticket) {
        return getSession().createCriteria(TicketComment.class).add(Restrictions.eq("ticket", ticket))
                .addOrder(Order.asc("id")).list();
    }
}
