/*
 * Spring repository for sent e-mails, adding nothing to the generic Hibernate DAO.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.SentEmail;
import com.vmops.persistence.SentEmailDAO;

@Repository
public class SentEmailDAOImpl extends GenericHibernateDAO<SentEmail> implements SentEmailDAO {
}
