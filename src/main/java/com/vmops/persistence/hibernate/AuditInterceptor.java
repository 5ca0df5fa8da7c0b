package com.vmops.persistence.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.Transaction;
import org.hibernate.type.Type;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import com.vmops.model.AuditLog;
import com.vmops.model.AuditLogEvent;
import com.vmops.model.User;

/**
 * Stamps the createdAt and updatedAt properties of entities as they are inserted and updated, and
 * updatedBy with the signed-in user, if any, as they are updated, and records an AuditLog for each
 * insert and update. The entries of a thread's session are published as one AuditLogEvent after
 * each flush that writes; those of a transaction that ends unflushed are dropped. AuditLogs
 * themselves are not audited.
 */
public class AuditInterceptor extends EmptyInterceptor implements ApplicationEventPublisherAware {

    private static final long serialVersionUID = 1L;

    /** The entries of one session not yet published. */
    private static final class Changes {

        /** Inserted entities by their entries: their ids are known once their rows are written. */
        private final Map<AuditLog, Object> inserts = new LinkedHashMap<AuditLog, Object>();

        /**
         * The updates of the flush under way, by entity name and id. A flush started to check
         * whether a query needs it may end without writing; the next flush finds the same updates.
         */
        private final Map<String, AuditLog> updates = new LinkedHashMap<String, AuditLog>();
    }

    /**
     * Entries are held per thread, alongside the thread's current session. They are removed after
     * each flush and at transaction end, so a pooled thread never carries entries into its next
     * session.
     */
    private final transient ThreadLocal<Changes> changes = new ThreadLocal<Changes>() {
        @Override
        protected Changes initialValue() {
            return new Changes();
        }
    };

    private transient ApplicationEventPublisher eventPublisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // One time for both stamps, so a new entity's createdAt and updatedAt match unless
        // createdAt was already set.
        Date now = new Date();
        boolean created = stamp(entity, state, propertyNames, "createdAt", now, false);
        // Returning true tells Hibernate the state array changed, so the stamped values are the
        // ones written.
        boolean modified = stamp(entity, state, propertyNames, "updatedAt", now, true) || created;
        // The listener saves AuditLogs through this same interceptor; auditing them would make
        // entries about entries.
        if (!(entity instanceof AuditLog)) {
            // The state is described after stamping, so createdAt and updatedAt appear in the
            // entry. There is no old side for an insert.
            changes.get().inserts.put(new AuditLog(entity.getClass().getName(), AuditLog.Action.INSERT, null,
                    describe(state, null, propertyNames, types), getCurrentUser()), entity);
        }
        return modified;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        // updatedAt is set before the description is built, so it always shows among the changed
        // values.
        boolean modified = stamp(entity, currentState, propertyNames, "updatedAt", new Date(), true);
        User user = getCurrentUser();
        // Without a signed-in User principal, updatedBy keeps its previous value.
        if (user != null) {
            modified |= stamp(entity, currentState, propertyNames, "updatedBy", user, true);
        }
        if (!(entity instanceof AuditLog)) {
            String entityName = entity.getClass().getName();
            // The old side lists only the previous values that differ, and the new side only the
            // current values that differ. A price going from 5 to 7 gives "price=5\n" and
            // "price=7\n". With no previous snapshot, the old side is null and the new side lists
            // every non-null value.
            AuditLog log = new AuditLog(entityName, AuditLog.Action.UPDATE, previousState == null ? null
                    : describe(previousState, currentState, propertyNames, types), describe(currentState,
                    previousState, propertyNames, types), user);
            // Audited entities must have numeric ids; any other id type fails this cast.
            log.setEntityId(((Number) id).longValue());
            // Keyed as class name, "#" and id, as in "com.vmops.model.Tenant#42", so one entity
            // gives one update entry per flush.
            changes.get().updates.put(entityName + "#" + id, log);
        }
        return modified;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void preFlush(Iterator entities) {
        // Inserts are not cleared here: they come from save calls, not from the flush itself.
        changes.get().updates.clear();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void postFlush(Iterator entities) {
        Changes flushed = changes.get();
        // Removed before publishing, so saves or flushes caused by the listener start a fresh
        // Changes instead of adding to the one being read.
        changes.remove();
        List<AuditLog> logs = new ArrayList<AuditLog>();
        for (Map.Entry<AuditLog, Object> insert : flushed.inserts.entrySet()) {
            // The id is read from the field, without a getter, once the rows are written. Entities
            // must have a field named id holding a Long.
            insert.getKey().setEntityId((Long) new DirectFieldAccessor(insert.getValue()).getPropertyValue("id"));
            logs.add(insert.getKey());
        }
        // The event lists inserts before updates, each in the order recorded.
        logs.addAll(flushed.updates.values());
        if (!logs.isEmpty()) {
            eventPublisher.publishEvent(new AuditLogEvent(logs));
        }
    }

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        // Entries still unflushed when the transaction ends, whether it commits or rolls back, are
        // dropped here so they never reach a later transaction on this thread.
        changes.remove();
    }

    /**
     * One "property=value" line for each property that is not an association and, if others are
     * given, differs from its value there; otherwise for each that is not null.
     */
    private String describe(Object[] values, Object[] others, String[] propertyNames, Type[] types) {
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < propertyNames.length; i++) {
            if (!types[i].isAssociationType()
                    && (others == null ? values[i] != null : !types[i].isEqual(values[i], others[i], EntityMode.POJO))) {
                // Values print through toString, one line each, as in "state=ACTIVE\n".
                description.append(propertyNames[i]).append('=').append(values[i]).append('\n');
            }
        }
        return description.toString();
    }

    private User getCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // No authentication, or a principal that is not a User, gives null.
        return authentication != null && authentication.getPrincipal() instanceof User ? (User) authentication
                .getPrincipal() : null;
    }

    /**
     * Sets the named property in the state to be written and on the entity; an existing value is
     * kept unless overwrite is set.
     */
    private boolean stamp(Object entity, Object[] state, String[] propertyNames, String property, Object value,
            boolean overwrite) {
        for (int i = 0; i < propertyNames.length; i++) {
            // Only the first property with the name is set. If the entity has no such property,
            // nothing changes and false is returned.
            if (propertyNames[i].equals(property) && (overwrite || state[i] == null)) {
                // Both the state array, which Hibernate writes, and the entity are set, so the
                // object in memory matches the row.
                state[i] = value;
                // The entity needs a field named as the property; it is set directly, not through
                // a setter.
                new DirectFieldAccessor(entity).setPropertyValue(property, value);
                return true;
            }
        }
        return false;
    }
}
