/*
 * Data access for audit log entries, with only the generic operations.
 */
package com.vmops.persistence;

import com.vmops.model.AuditLog;

public interface AuditLogDAO extends GenericDAO<AuditLog> {
}
