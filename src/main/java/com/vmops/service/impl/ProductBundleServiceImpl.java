package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.ProductBundle;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.service.ProductBundleService;

@Service
@Transactional
public class ProductBundleServiceImpl implements ProductBundleService {

    @Autowired
    private ProductBundleDAO productBundleDAO;

    @Override
    public ProductBundle locateProductBundleById(String id) {
        return productBundleDAO.find(id);
    }
}
