package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Event;
import com.vmops.persistence.EventDAO;

@Repository
public class EventDAOImpl extends GenericHibernateDAO<Event> implements EventDAO {
}
