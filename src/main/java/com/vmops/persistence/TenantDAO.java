package com.vmops.persistence;

import java.util.List;
import java.util.Map;

import com.vmops.model.Tenant;

public interface TenantDAO extends GenericDAO<Tenant> {

    Tenant findByAccountId(String accountId);

    Tenant findByUuid(String uuid);

    /**
     * A page (1-based; perPage 0 for all) of the tenants whose name starts with the search text,
     * ignoring case, and whose properties equal the conditions' non-null values, ordered by the
     * property (id if null).
     */
    List<Tenant> findTenants(String search, Map<String, Object> conditions, String orderBy, boolean descending,
            int page, int perPage);
}
