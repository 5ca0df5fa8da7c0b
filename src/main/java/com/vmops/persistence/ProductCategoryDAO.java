/*
 * Persistence of product categories; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence;

import com.vmops.model.ProductCategory;

public interface ProductCategoryDAO extends GenericDAO<ProductCategory> {
}
