package com.vmops.persistence.hibernate;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.springframework.beans.DirectFieldAccessor;

/**
 * Stamps the createdAt and updatedAt properties of entities as they are inserted and updated.
 */
public class AuditInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        Date now = new Date();
        boolean created = stamp(entity, state, propertyNames, "createdAt", now, false);
        return stamp(entity, state, propertyNames, "updatedAt", now, true) || created;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        return stamp(entity, currentState, propertyNames, "updatedAt", new Date(), true);
    }

    /**
     * Sets the named property in the state to be written and on the entity; an existing value is
     * kept unless overwrite is set.
     */
    private boolean stamp(Object entity, Object[] state, String[] propertyNames, String property, Date now,
            boolean overwrite) {
        for (int i = 0; i < propertyNames.length; i++) {
            if (propertyNames[i].equals(property) && (overwrite || state[i] == null)) {
                state[i] = now;
                new DirectFieldAccessor(entity).setPropertyValue(property, now);
                return true;
            }
        }
        return false;
    }
}
