/*
 * Lists subscriptions in one state, optionally narrowed to a tenant, user, service instance or
 * product bundle, returned page by page when paging is asked for and always ordered by id.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.SubscriptionDAO;

@Repository
public class SubscriptionDAOImpl extends GenericHibernateDAO<Subscription> implements SubscriptionDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state) {
        // The state restriction is always added, unlike the filters below, each of which is
        // skipped when its argument is null.
        Criteria criteria = getSession().createCriteria(Subscription.class).add(Restrictions.eq("state", state));
        if (tenant != null) {
            criteria.add(Restrictions.eq("tenant", tenant));
        }
        if (user != null) {
            criteria.add(Restrictions.eq("user", user));
        }
        if (serviceInstance != null) {
            criteria.add(Restrictions.eq("serviceInstance", serviceInstance));
        }
        if (productBundle != null) {
            criteria.add(Restrictions.eq("productBundle", productBundle));
        }
        // Pages count from 1: page 3 with 20 per page skips 40 rows and returns up to 20. A zero
        // or negative page or size returns every match.
        if (page > 0 && perPage > 0) {
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        // Ordering by id keeps the pages stable between calls.
        return criteria.addOrder(Order.asc("id")).list();
    }
}
