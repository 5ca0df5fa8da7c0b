/*
 * Spring repository for product bundles, adding nothing to the generic Hibernate DAO it extends.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.ProductBundle;
import com.vmops.persistence.ProductBundleDAO;

@Repository
public class ProductBundleDAOImpl extends GenericHibernateDAO<ProductBundle> implements ProductBundleDAO {
}
