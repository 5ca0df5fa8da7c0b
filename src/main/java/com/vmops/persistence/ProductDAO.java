package com.vmops.persistence;

import com.vmops.model.Product;

public interface ProductDAO extends GenericDAO<Product> {
}
