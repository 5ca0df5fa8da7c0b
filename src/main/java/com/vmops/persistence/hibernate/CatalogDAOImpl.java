/*
 * Hibernate persistence for catalogs, adding nothing to the inherited operations.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Catalog;
import com.vmops.persistence.CatalogDAO;

@Repository
public class CatalogDAOImpl extends GenericHibernateDAO<Catalog> implements CatalogDAO {
}
