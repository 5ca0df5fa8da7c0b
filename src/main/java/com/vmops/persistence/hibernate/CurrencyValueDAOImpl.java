/*
 * Hibernate persistence for currencies, adding a look-up by currency code; an unknown code yields
 * null, and a code held by several rows throws.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.CurrencyValue;
import com.vmops.persistence.CurrencyValueDAO;

@Repository
public class CurrencyValueDAOImpl extends GenericHibernateDAO<CurrencyValue> implements CurrencyValueDAO {

    @Override
    public CurrencyValue findByCurrencyCode(String currencyCode) {
        return findUnique("currencyCode", currencyCode);
    }
}
