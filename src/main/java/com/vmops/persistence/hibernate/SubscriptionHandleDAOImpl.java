/*
 * Finds the subscription handles that match a resource handle, a service instance uuid and a
 * resource type name, all three compared for equality.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.SubscriptionHandle;
import com.vmops.persistence.SubscriptionHandleDAO;

@Repository
public class SubscriptionHandleDAOImpl extends GenericHibernateDAO<SubscriptionHandle> implements
        SubscriptionHandleDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<SubscriptionHandle> findByResource(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName) {
        // The order descends on active and then on id, so with a boolean active flag the active
        // handles come first, newest id first, and the first element is the most recent active
        // handle when there is one.
        return getSession().createCriteria(SubscriptionHandle.class)
                .add(Restrictions.eq("resourceHandle", resourceHandle))
                .add(Restrictions.eq("serviceInstanceUuid", serviceInstanceUuid))
                .add(Restrictions.eq("resourceTypeName", resourceTypeName)).addOrder(Order.desc("active"))
                .addOrder(Order.desc("id")).list();
    }
}
