package com.vmops.persistence;

import com.vmops.model.TenantHandle;

public interface TenantHandleDAO extends GenericDAO<TenantHandle> {

    /**
     * The newest stored handle of the tenant for the service instance, or null; unsaved changes
     * are not flushed for it.
     */
    TenantHandle findLatest(String tenantUuid, String serviceInstanceId);
}
