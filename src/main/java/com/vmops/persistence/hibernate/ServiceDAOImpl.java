/*
 * Queries the service catalogue: lookups by uuid, and lists by type, name or category, each list
 * going through the findOrdered helper for an ascending order. getAllCategories instead runs its
 * own HQL to return the distinct categories of one type.
 */
package com.vmops.persistence.hibernate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import com.vmops.model.Service;
import com.vmops.persistence.ServiceDAO;
import com.vmops.portal.config.SearchParams;

@Repository
public class ServiceDAOImpl extends GenericHibernateDAO<Service> implements ServiceDAO {

    @Override
    public Service getServiceByUuid(String uuid) {
        return findUnique("uuid", uuid);
    }

    @Override
    public List<Service> getAllServices() {
        return findOrdered("id", null);
    }

    @Override
    public List<Service> getServiceByType(String type) {
        // Services of one type are ordered by category rather than id, so those of the same
        // category come together.
        return findOrdered("category", Collections.<String, Object> singletonMap("type", type));
    }

    @Override
    public List<Service> getServiceByServiceName(String serviceName) {
        return findOrdered("id", Collections.<String, Object> singletonMap("serviceName", serviceName));
    }

    @Override
    public List<Service> getAllServicesByCategory(String category) {
        return findOrdered("id", Collections.<String, Object> singletonMap("category", category));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getAllCategories(String type) {
        // distinct drops repeated categories, and the order by returns them sorted by category.
        return getSession()
                .createQuery("select distinct s.category from Service s where s.type = :type order by s.category")
                .setParameter("type", type).list();
    }

    /**
     * Builds SearchParams that sort ascending on the given property and hands them, with the
     * equality conditions, to the inherited findByCriteria; each query here that lists services
     * goes through it.
     */
    private List<Service> findOrdered(String orderBy, Map<String, Object> conditions) {
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy(orderBy, SearchParams.Order.ASC);
        return findByCriteria(searchParams, conditions);
    }
}
