package com.vmops.persistence.hibernate;

import org.hibernate.cfg.ImprovedNamingStrategy;
import org.hibernate.util.StringHelper;

/**
 * Snake-case column names, with foreign keys named after the property and the referenced column,
 * as in owner_id.
 */
public class PortalNamingStrategy extends ImprovedNamingStrategy {

    private static final long serialVersionUID = 1L;

    @Override
    public String foreignKeyColumnName(String propertyName, String propertyEntityName, String propertyTableName,
            String referencedColumnName) {
        // A qualified property path keeps only its last part. Without a property name, the
        // property's table name is used instead.
        String header = propertyName != null ? StringHelper.unqualify(propertyName) : propertyTableName;
        // Only the header is snake-cased: property billingAddress with referenced column id gives
        // billing_address_id.
        return columnName(header) + "_" + referencedColumnName;
    }
}
