/*
 * Persistence of product bundles; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence;

import com.vmops.model.ProductBundle;

public interface ProductBundleDAO extends GenericDAO<ProductBundle> {
}
