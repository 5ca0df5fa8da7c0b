/*
 * Spring repository for Invoice entities; every operation is inherited unchanged from the generic
 * Hibernate DAO it extends.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Invoice;
import com.vmops.persistence.billing.InvoiceDAO;

@Repository
public class InvoiceDAOImpl extends GenericHibernateDAO<Invoice> implements InvoiceDAO {
}
