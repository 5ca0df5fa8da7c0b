package com.vmops.service;

import java.util.List;
import java.util.Map;

import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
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

    /**
     * The tenant whose "id" or "uuid" has the value, read anew from the database if refresh is set;
     * null if there is none.
     */
    Tenant getTenantByParam(String param, Object value, boolean refresh);

    /**
     * A page (1-based; perPage 0 for all) of the tenants whose name starts with the search text,
     * ignoring case, and that have the account type, state, channel, currency, owner, account id,
     * creator and last updater given, ordered by the property (id if null); a null argument means
     * any.
     */
    List<Tenant> list(int page, int perPage, String search, String orderBy, boolean descending,
            AccountType accountType, Tenant.State state, Channel sourceChannel, CurrencyValue currency, User owner,
            String accountId, User createdBy, User updatedBy);
}
