package com.vmops.service;

import java.util.Map;

import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;

public interface TenantService {

    /**
     * Creates the account of the tenant with its owner; a null channel means the default one, a
     * null account type id keeps the tenant's type.
     */
    Tenant createAccount(Tenant tenant, User owner, String channelParam, String accountTypeId);

    /** Makes a user of the tenant its owner. */
    void setOwner(Tenant tenant, User owner);

    /**
     * Registers the tenant's account, with the account controls given, on the cloud service
     * instance and records the tenant's handle there.
     */
    TenantHandle enableServiceForTenant(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountControls);

    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceId);

    /** The tenant of that uuid, or null. */
    Tenant get(String uuid);
}
