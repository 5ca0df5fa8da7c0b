/*
 * Spring repository for user handles, adding nothing to the generic Hibernate DAO.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.UserHandle;
import com.vmops.persistence.UserHandleDAO;

@Repository
public class UserHandleDAOImpl extends GenericHibernateDAO<UserHandle> implements UserHandleDAO {
}
