/*
 * Finds a user by username ignoring case, and lists or counts users through one shared Criteria
 * builder, so the list and the count apply the same filters. The list adds an order and optional
 * paging; the count replaces the result with a row count.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.stereotype.Repository;

import com.vmops.model.Profile;
import com.vmops.model.User;
import com.vmops.persistence.UserDAO;

@Repository
public class UserDAOImpl extends GenericHibernateDAO<User> implements UserDAO {

    @Override
    public User findByUsername(String username) {
        // uniqueResult throws if two stored usernames differ only in case.
        return (User) getSession().createCriteria(User.class).add(Restrictions.eq("username", username).ignoreCase())
                .uniqueResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<User> findUsers(String search, Profile profile, Long tenantId, String firstCharacterRange,
            String orderBy, boolean descending, int page, int perPage) {
        Criteria criteria = createCriteria(search, profile, tenantId, firstCharacterRange);
        // With no orderBy the users are sorted by id.
        String order = orderBy == null ? "id" : orderBy;
        criteria.addOrder(descending ? Order.desc(order) : Order.asc(order));
        if (perPage > 0) {
            // Pages count from 1: page 2 with 50 per page skips 50 rows.
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }

    @Override
    public int countUsers(String search, Profile profile, Long tenantId, String firstCharacterRange) {
        // The row count comes back as a Number and is narrowed to int.
        return ((Number) createCriteria(search, profile, tenantId, firstCharacterRange).setProjection(
                Projections.rowCount()).uniqueResult()).intValue();
    }

    private Criteria createCriteria(String search, Profile profile, Long tenantId, String firstCharacterRange) {
        Criteria criteria = getSession().createCriteria(User.class);
        if (search != null) {
            // Prefix match ignoring case: jo finds John and JOAN.
            criteria.add(Restrictions.ilike("username", search, MatchMode.START));
        }
        if (profile != null) {
            criteria.add(Restrictions.eq("profile", profile));
        }
        if (tenantId != null) {
            // The tenant is matched through its id, so the caller passes an id rather than a
            // Tenant entity.
            criteria.add(Restrictions.eq("tenant.id", tenantId));
        }
        if (firstCharacterRange != null) {
            // A range such as A-F is lower-cased and split at the hyphen into a and f; an input
            // not giving exactly two parts, such as ABC or A-, is rejected.
            String[] bounds = firstCharacterRange.toLowerCase().split("-");
            if (bounds.length != 2) {
                throw new IllegalArgumentException("Not a range of characters: " + firstCharacterRange);
            }
            // The first character of the username, lower-cased in SQL, is compared with both
            // bounds inclusive, so a-f keeps usernames starting with a through f in the database's
            // ordering.
            criteria.add(Restrictions.sqlRestriction("lower(substring({alias}.username, 1, 1)) between ? and ?",
                    new Object[] { bounds[0], bounds[1] }, new Type[] { StringType.INSTANCE, StringType.INSTANCE }));
        }
        return criteria;
    }
}
