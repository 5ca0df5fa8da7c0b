package com.vmops.internal.service;

import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Writes the access control entries of new tenants and users.
 */
public interface PrivilegeService {

    /**
     * Writes the entries of a tenant just created.
     */
    void newTenant(Tenant tenant);

    /**
     * For an ordinary user; users of the service provider go through newServiceProviderUser.
     */
    void newUser(User user);

    /** Gives a user of the service provider access to the service provider's tenant. */
    void newServiceProviderUser(User user);
}
