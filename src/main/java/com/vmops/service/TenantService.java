package com.vmops.service;

import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;

public interface TenantService {

    /**
     * Creates the account of the tenant with its owner; a null channel means the default one, a
     * null account type id keeps the tenant's type.
     */
    Tenant createAccount(Tenant tenant, User owner, String channelParam, String accountTypeId);

    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceId);

    /** The tenant of that uuid, or null. */
    Tenant get(String uuid);

    /** Saves the changes made to the tenant. */
    void update(Tenant tenant);
}
