/*
 * Reads the price charged for a product in a given currency from its ProductCharge rows.
 */
package com.vmops.persistence.hibernate;

import java.math.BigDecimal;

import org.springframework.stereotype.Repository;

import com.vmops.model.CurrencyValue;
import com.vmops.model.Product;
import com.vmops.persistence.ProductDAO;

@Repository
public class ProductDAOImpl extends GenericHibernateDAO<Product> implements ProductDAO {

    @Override
    public BigDecimal getPrice(Long productId, CurrencyValue currency) {
        // uniqueResult returns null when the product has no charge in that currency and throws if
        // more than one charge row matches, so each product and currency pair may have at most one
        // charge.
        return (BigDecimal) getSession()
                .createQuery("select c.price from ProductCharge c where c.product.id = :productId"
                        + " and c.currency = :currency")
                .setParameter("productId", productId).setParameter("currency", currency).uniqueResult();
    }
}
