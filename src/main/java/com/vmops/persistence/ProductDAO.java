package com.vmops.persistence;

import java.math.BigDecimal;

import com.vmops.model.CurrencyValue;
import com.vmops.model.Product;

public interface ProductDAO extends GenericDAO<Product> {

    /** The price of a unit of the product in the currency, or null if it has none there. */
    BigDecimal getPrice(Long productId, CurrencyValue currency);
}
