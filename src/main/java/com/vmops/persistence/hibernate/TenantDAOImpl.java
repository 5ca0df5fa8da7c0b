package com.vmops.persistence.hibernate;

import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Tenant;
import com.vmops.persistence.TenantDAO;

@Repository
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {

    @Override
    public Tenant findByAccountId(String accountId) {
        return findUnique("accountId", accountId);
    }

    @Override
    public Tenant findByUuid(String uuid) {
        return findUnique("uuid", uuid);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Tenant> findTenants(String search, Map<String, Object> conditions, String orderBy,
            boolean descending, int page, int perPage) {
        Criteria criteria = getSession().createCriteria(Tenant.class);
        if (search != null) {
            criteria.add(Restrictions.ilike("name", search, MatchMode.START));
        }
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            if (condition.getValue() != null) {
                criteria.add(Restrictions.eq(condition.getKey(), condition.getValue()));
            }
        }
        String order = orderBy == null ? "id" : orderBy;
        criteria.addOrder(descending ? Order.desc(order) : Order.asc(order));
        if (perPage > 0) {
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }
}
