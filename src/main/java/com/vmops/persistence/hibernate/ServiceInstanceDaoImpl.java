/*
 * Lists service instances filtered by the category and type of their service, ordered by id, and
 * finds one instance by uuid.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.ServiceInstance;
import com.vmops.persistence.ServiceInstanceDao;

@Repository
public class ServiceInstanceDaoImpl extends GenericHibernateDAO<ServiceInstance> implements ServiceInstanceDao {

    @Override
    @SuppressWarnings("unchecked")
    public List<ServiceInstance> getAllServiceInstances(String category, String type) {
        // The alias joins each instance to its service so the restrictions below can name
        // service.category and service.type.
        Criteria criteria = getSession().createCriteria(ServiceInstance.class).createAlias("service", "service");
        // A null category or type adds no restriction, so passing both as null returns every
        // instance.
        if (category != null) {
            criteria.add(Restrictions.eq("service.category", category));
        }
        if (type != null) {
            criteria.add(Restrictions.eq("service.type", type));
        }
        return criteria.addOrder(Order.asc("id")).list();
    }

    @Override
    public List<ServiceInstance> getServiceInstanceByType(String type) {
        // Filters on type only; the category stays unrestricted.
        return getAllServiceInstances(null, type);
    }

    @Override
    public ServiceInstance getServiceInstance(String uuid) {
        return findUnique("uuid", uuid);
    }
}
