package com.vmops.model;

import java.util.Collection;

import org.springframework.context.ApplicationEvent;

/**
 * Published once per flush that recorded audit entries, carrying all of them.
 */
public class AuditLogEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public AuditLogEvent(Collection<AuditLog> auditLog) {
        super(auditLog);
    }

    /**
     * The cast holds because the constructor accepts only a Collection<AuditLog> as the source.
     */
    @SuppressWarnings("unchecked")
    public Collection<AuditLog> getAuditLog() {
        return (Collection<AuditLog>) getSource();
    }
}
