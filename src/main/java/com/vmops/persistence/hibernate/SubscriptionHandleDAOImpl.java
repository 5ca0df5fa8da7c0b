package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.SubscriptionHandle;
import com.vmops.persistence.SubscriptionHandleDAO;

@Repository
public class SubscriptionHandleDAOImpl extends GenericHibernateDAO<SubscriptionHandle> implements SubscriptionHandleDAO {
}
