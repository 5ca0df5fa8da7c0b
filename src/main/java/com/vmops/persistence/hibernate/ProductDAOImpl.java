package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Product;
import com.vmops.persistence.ProductDAO;

@Repository
public class ProductDAOImpl extends GenericHibernateDAO<Product> implements ProductDAO {
}
