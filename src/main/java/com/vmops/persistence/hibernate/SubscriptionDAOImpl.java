package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Subscription;
import com.vmops.persistence.SubscriptionDAO;

@Repository
public class SubscriptionDAOImpl extends GenericHibernateDAO<Subscription> implements SubscriptionDAO {
}
