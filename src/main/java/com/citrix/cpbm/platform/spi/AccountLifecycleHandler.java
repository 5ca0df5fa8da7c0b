package com.citrix.cpbm.platform.spi;

import java.util.Map;

import com.vmops.model.Tenant;

/**
 * Keeps the account of a tenant on a service instance.
 */
public interface AccountLifecycleHandler {

    /** Creates the tenant's account on the instance, with the account controls given. */
    void register(Tenant tenant, Map<String, String> accountControls);
}
