package com.vmops.service;

import com.vmops.model.ProductBundle;

public interface ProductBundleService {

    /** The bundle with the id, or null. */
    ProductBundle locateProductBundleById(String id);
}
