/*
 * Hibernate persistence for events, adding a paged listing of one user's events.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Event;
import com.vmops.model.User;
import com.vmops.persistence.EventDAO;

@Repository
public class EventDAOImpl extends GenericHibernateDAO<Event> implements EventDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<Event> findByUser(User user, int page, int perPage) {
        // Descending id puts the most recently inserted events first.
        Criteria criteria = getSession().createCriteria(Event.class).add(Restrictions.eq("user", user))
                .addOrder(Order.desc("id"));
        // A page below 1 counts as page 1; a perPage of 0 or less returns every event of the user.
        if (perPage > 0) {
            criteria.setFirstResult((Math.max(page, 1) - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }
}
