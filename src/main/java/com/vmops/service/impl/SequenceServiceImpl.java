/*
 * Draws the next value of a named database sequence with a native nextval query in the current
 * Hibernate session.
 */
package com.vmops.service.impl;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.service.SequenceService;

@Service
@Transactional
public class SequenceServiceImpl implements SequenceService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Long nextValue(String sequenceName) {
        // The sequence name is bound as a parameter, not spliced into the SQL, and the result is
        // read as any Number before conversion to Long.
        return ((Number) sessionFactory.getCurrentSession().createSQLQuery("select nextval(:name)")
                .setParameter("name", sequenceName).uniqueResult()).longValue();
    }
}
