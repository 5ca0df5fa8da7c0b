package com.vmops.persistence;

import java.util.List;
import java.util.Map;

import com.vmops.portal.config.SearchParams;

/**
 * The operations every DAO offers on its entity type.
 */
public interface GenericDAO<T> {

    T find(Long id);

    /** Looks up by an id given as text. */
    T find(String id);

    /** Returns the entity itself, never a lazy proxy. */
    T resurrect(Long id);

    List<T> findAll(SearchParams searchParams);

    int count();

    /**
     * Each condition is an equality on a property, keyed by the property name or by
     * "property_eq".
     */
    List<T> findByCriteria(SearchParams searchParams, Map<String, Object> conditions);

    List<T> findByQuery(String query, Map<String, Object> parameters, SearchParams searchParams);

    int deleteByQuery(String query, Map<String, Object> parameters);

    /** Inserts a new entity or reattaches a detached one. */
    T save(T entity);

    T merge(T entity);

    void delete(T entity);

    void refresh(T entity);

    void flush();

    void clear();
}
