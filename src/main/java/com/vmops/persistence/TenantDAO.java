package com.vmops.persistence;

import com.vmops.model.Tenant;

public interface TenantDAO extends GenericDAO<Tenant> {

    Tenant findByAccountId(String accountId);

    Tenant findByUuid(String uuid);
}
