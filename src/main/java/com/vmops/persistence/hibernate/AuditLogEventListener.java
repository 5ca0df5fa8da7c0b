package com.vmops.persistence.hibernate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

import com.vmops.model.AuditLog;
import com.vmops.model.AuditLogEvent;
import com.vmops.persistence.AuditLogDAO;

/**
 * Stores the entries of each AuditLogEvent that AuditInterceptor publishes, as it made them, in
 * the session whose flush recorded them. The interceptor audits no AuditLog, so storing them makes
 * no further entries.
 */
public class AuditLogEventListener implements ApplicationListener<AuditLogEvent> {

    @Autowired
    private AuditLogDAO auditLogDAO;

    @Override
    public void onApplicationEvent(AuditLogEvent event) {
        // Saved in the event's order: inserts first, then updates.
        for (AuditLog auditLog : event.getAuditLog()) {
            auditLogDAO.save(auditLog);
        }
    }
}
