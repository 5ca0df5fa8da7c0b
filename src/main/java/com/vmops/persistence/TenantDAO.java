/*
 * Persistence of tenants, adding two single-tenant look-ups, one by account id and one by UUID,
 * and one filtered, paged listing that takes many optional criteria.
 */
package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Tenant;
import com.vmops.model.User;

public interface TenantDAO extends GenericDAO<Tenant> {

    Tenant findByAccountId(String accountId);

    Tenant findByUuid(String uuid);

    /** See TenantService.list. */
    List<Tenant> list(int page, int perPage, String name, String accountId, boolean includeSystemTenant,
            Tenant.State state, AccountType accountType, Channel sourceChannel, CurrencyValue currency, User owner,
            String country, Date createdFrom, Date createdTo);
}
