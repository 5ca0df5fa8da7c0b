/*
 * Spring repository for product categories, adding nothing to the generic Hibernate DAO it
 * extends.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.ProductCategory;
import com.vmops.persistence.ProductCategoryDAO;

@Repository
public class ProductCategoryDAOImpl extends GenericHibernateDAO<ProductCategory> implements ProductCategoryDAO {
}
