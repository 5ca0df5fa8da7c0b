package com.vmops.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;

/**
 * Tenants, their accounts and owners, and their registration on cloud service instances. A tenant
 * is found by uuid (get) or by an "id" or "uuid" param (getTenantByParam).
 */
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

    /**
     * The tenants that match every filter given (null: any), by name: a part of the name in any
     * case, the account id, the state, type, channel, currency and owner, the country of the
     * address, and a creation time from (inclusive) and to (exclusive). The system tenant is listed
     * only when asked for. Pages count from 1; 0 means all.
     */
    List<Tenant> list(int page, int perPage, String name, String accountId, boolean includeSystemTenant,
            Tenant.State state, AccountType accountType, Channel sourceChannel, CurrencyValue currency, User owner,
            String country, Date createdFrom, Date createdTo);

    /**
     * The tenant's handle on the service instance, as enableServiceForTenant records it; the
     * tenant and the instance are named by their uuid and id as text.
     */
    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceId);

    /** The tenant of that uuid, or null. */
    Tenant get(String uuid);

    /** Saves the changes made to the tenant. */
    void update(Tenant tenant);

    /**
     * The tenant whose "id" or "uuid" has the value, read anew from the database if refresh is set;
     * null if there is none.
     */
    Tenant getTenantByParam(String param, Object value, boolean refresh);
}
