/*
 * Finds tickets by case number, draws new case numbers from a database sequence, and lists tickets
 * through an HQL query built from optional status, user and tenant filters. The sort property is
 * checked before use, and paging is optional.
 */
package com.vmops.persistence.hibernate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.springframework.stereotype.Repository;

import com.vmops.model.Tenant;
import com.vmops.model.Ticket;
import com.vmops.model.User;
import com.vmops.persistence.TicketDAO;

@Repository
public class TicketDAOImpl extends GenericHibernateDAO<Ticket> implements TicketDAO {

    @Override
    public Ticket findByCaseNumber(String caseNumber) {
        return findUnique("caseNumber", caseNumber);
    }

    @Override
    public String nextCaseNumber() {
        // The sequence must exist in the database. The value is cast to Number because the driver
        // decides its exact numeric type.
        Number next = (Number) getSession().createSQLQuery("select next value for ticket_case_number_sequence")
                .uniqueResult();
        // Zero-padded to eight digits: 42 becomes 00000042; a value with more than eight digits is
        // printed in full.
        return String.format("%08d", next.longValue());
    }

    /**
     * HQL rather than a Criteria: a Criteria join-fetches the users' profile authorities, one row
     * per authority, which repeats tickets and breaks the paging.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Ticket> find(List<Ticket.TicketStatus> statuses, List<User> users, List<Tenant> tenants,
            String orderBy, String direction, int page, int perPage) {
        List<String> conditions = new ArrayList<String>();
        Map<String, Object> parameters = new HashMap<String, Object>();
        // A null or empty status list adds no filter, so tickets of every status are listed.
        if (statuses != null && !statuses.isEmpty()) {
            conditions.add("t.status in (:statuses)");
            parameters.put("statuses", statuses);
        }
        // A null users list leaves tickets unrestricted by who raised them; a non-null list keeps
        // only tickets of those users or of users in the given tenants.
        if (users != null) {
            List<String> raisedFor = new ArrayList<String>();
            if (!users.isEmpty()) {
                raisedFor.add("t.user in (:users)");
                parameters.put("users", users);
            }
            if (tenants != null && !tenants.isEmpty()) {
                raisedFor.add("t.user.tenant in (:tenants)");
                parameters.put("tenants", tenants);
            }
            // An empty users list with no tenants admits no one, so an empty list is returned
            // without querying instead of dropping the filter.
            if (raisedFor.isEmpty()) {
                return Collections.emptyList();
            }
            // The or-group is parenthesised so it binds as one term among the and-joined
            // conditions.
            conditions.add("(" + StringUtils.join(raisedFor, " or ") + ")");
        }
        StringBuilder hql = new StringBuilder("select t from Ticket t");
        if (!conditions.isEmpty()) {
            hql.append(" where ").append(StringUtils.join(conditions, " and "));
        }
        // A sort property cannot be bound as a parameter, so a non-empty orderBy is put into the
        // HQL only after it matches a property name in the Ticket mapping; any other name is
        // rejected.
        if (orderBy == null || orderBy.isEmpty()) {
            hql.append(" order by t.id desc");
        } else if (Arrays.asList(getSession().getSessionFactory().getClassMetadata(Ticket.class).getPropertyNames())
                .contains(orderBy)) {
            // Any direction other than desc, null included, sorts ascending.
            hql.append(" order by t.").append(orderBy).append("desc".equalsIgnoreCase(direction) ? " desc" : " asc");
        } else {
            throw new IllegalArgumentException("Tickets have no property " + orderBy);
        }
        Query query = createQuery(hql.toString(), parameters);
        if (perPage > 0) {
            // Pages below 1 are read as page 1: page 0 and page 1 with 10 per page both start at
            // row 0.
            query.setFirstResult((Math.max(page, 1) - 1) * perPage).setMaxResults(perPage);
        }
        return query.list();
    }
}
