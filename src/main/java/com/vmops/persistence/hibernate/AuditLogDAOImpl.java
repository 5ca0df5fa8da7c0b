/*
 * Hibernate persistence for AuditLog entries, adding nothing to the inherited operations.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.AuditLog;
import com.vmops.persistence.AuditLogDAO;

@Repository
public class AuditLogDAOImpl extends GenericHibernateDAO<AuditLog> implements AuditLogDAO {
}
