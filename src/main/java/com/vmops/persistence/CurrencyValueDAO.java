/*
 * Data access for currency values, adding a look-up by currency code.
 */
package com.vmops.persistence;

import com.vmops.model.CurrencyValue;

public interface CurrencyValueDAO extends GenericDAO<CurrencyValue> {

    CurrencyValue findByCurrencyCode(String currencyCode);
}
