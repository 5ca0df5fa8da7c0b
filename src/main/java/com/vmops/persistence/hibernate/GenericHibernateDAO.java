/*
 * Carries out the generic DAO operations on the current Hibernate session. The constructor reads
 * the entity class once, and every get, criteria and count query is built against it. findAll and
 * findByCriteria share applySearchParams for ordering and a row cap. findByQuery, deleteByQuery
 * and subclasses share createQuery for binding named parameters. Writes stay in the session until
 * flush.
 */
package com.vmops.persistence.hibernate;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.proxy.HibernateProxy;
import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.persistence.GenericDAO;
import com.vmops.portal.config.SearchParams;

/**
 * The Hibernate base of every DAO; the entity type is the type argument of the subclass.
 */
public abstract class GenericHibernateDAO<T> implements GenericDAO<T> {

    /**
     * Injected by Spring; until it is set, getSession throws, so no operation works on an instance
     * built by hand.
     */
    @Autowired
    private SessionFactory sessionFactory;

    private final Class<T> type;

    @SuppressWarnings("unchecked")
    protected GenericHibernateDAO() {
        // This needs the concrete class to extend GenericHibernateDAO directly with a concrete
        // type argument, as AccountStatementDAOImpl does. A further subclass or a raw extension
        // makes this cast or lookup fail at construction.
        type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    protected Session getSession() {
        // getCurrentSession returns the session bound to the current context, so DAOs called
        // within it share one session and its pending changes.
        return sessionFactory.getCurrentSession();
    }

    protected Class<T> getType() {
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T find(Long id) {
        // Session.get gives null when no row has the id.
        return (T) getSession().get(type, id);
    }

    /** The one entity whose property has the value, or null. */
    @SuppressWarnings("unchecked")
    protected T findUnique(String property, Object value) {
        // uniqueResult throws if more than one row matches, and gives null if none does.
        return (T) getSession().createCriteria(type).add(Restrictions.eq(property, value)).uniqueResult();
    }

    @Override
    public T find(String id) {
        // A string that is not a number makes Long.valueOf throw NumberFormatException.
        return find(Long.valueOf(id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T resurrect(Long id) {
        Object entity = find(id);
        // get may return a proxy already held in the session from an earlier load. Unwrapping it
        // initializes the proxy and yields the real entity object, so type checks and field access
        // see the concrete class.
        if (entity instanceof HibernateProxy) {
            entity = ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
        }
        return (T) entity;
    }

    @Override
    public List<T> findAll(SearchParams searchParams) {
        return findByCriteria(searchParams, null);
    }

    @Override
    public int count() {
        // The HQL names the entity by its fully qualified class name; the count is read through
        // Number and narrowed to int.
        return ((Number) getSession().createQuery("select count(*) from " + type.getName()).uniqueResult())
                .intValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(SearchParams searchParams, Map<String, Object> conditions) {
        Criteria criteria = getSession().createCriteria(type);
        if (conditions != null) {
            for (Map.Entry<String, Object> condition : conditions.entrySet()) {
                // A trailing "_eq" is stripped, so "name_eq" and "name" both filter on name. A
                // null value becomes an is-null test, because binding null to eq would match
                // nothing.
                String property = condition.getKey().replaceFirst("_eq$", "");
                criteria.add(condition.getValue() == null ? Restrictions.isNull(property) : Restrictions.eq(property,
                        condition.getValue()));
            }
        }
        return applySearchParams(criteria, searchParams).list();
    }

    /** Adds the ordering and paging of the params, if any, to the criteria. */
    protected Criteria applySearchParams(Criteria criteria, SearchParams searchParams) {
        if (searchParams != null) {
            if (searchParams.getOrderBy() != null) {
                // Any order other than DESC, including null, sorts ascending.
                criteria.addOrder(searchParams.getOrder() == SearchParams.Order.DESC ? Order.desc(searchParams
                        .getOrderBy()) : Order.asc(searchParams.getOrderBy()));
            }
            if (searchParams.getMaxResults() != null) {
                // Only a maximum row count is applied here; no first-row offset is set.
                criteria.setMaxResults(searchParams.getMaxResults());
            }
        }
        return criteria;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<T> findByQuery(String query, Map<String, Object> parameters, SearchParams searchParams) {
        Query hql = createQuery(query, parameters);
        // The query text carries its own ordering; only the row cap of the params is used.
        if (searchParams != null && searchParams.getMaxResults() != null) {
            hql.setMaxResults(searchParams.getMaxResults());
        }
        return hql.list();
    }

    @Override
    public int deleteByQuery(String query, Map<String, Object> parameters) {
        // The result is the number of rows affected. As a bulk HQL statement, it does not update
        // entities already loaded in the session.
        return createQuery(query, parameters).executeUpdate();
    }

    protected Query createQuery(String query, Map<String, Object> parameters) {
        Query hql = getSession().createQuery(query);
        if (parameters != null) {
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                // Collections are bound with setParameterList so they can fill an "in (:name)"
                // clause; other values are bound singly.
                if (parameter.getValue() instanceof Collection) {
                    hql.setParameterList(parameter.getKey(), (Collection<?>) parameter.getValue());
                } else {
                    hql.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
        }
        return hql;
    }

    @Override
    public T save(T entity) {
        // saveOrUpdate inserts a transient entity or reattaches a detached one, and the same
        // instance is returned.
        getSession().saveOrUpdate(entity);
        return entity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T merge(T entity) {
        // merge copies the state onto a managed instance and returns that instance, not the
        // argument, so callers must use the result.
        return (T) getSession().merge(entity);
    }

    @Override
    public void delete(T entity) {
        getSession().delete(entity);
    }

    @Override
    public void refresh(T entity) {
        // Reloading from the database discards any unflushed changes to the entity, which is why
        // AccountStatementDAOImpl flushes first.
        getSession().refresh(entity);
    }

    @Override
    public void flush() {
        // Writes the pending changes of the session to the database without committing.
        getSession().flush();
    }

    @Override
    public void clear() {
        // Detaches every entity of the session and drops its unflushed changes.
        getSession().clear();
    }
}
