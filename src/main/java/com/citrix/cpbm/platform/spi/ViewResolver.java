package com.citrix.cpbm.platform.spi;

import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Gives the pages of a service instance that the portal shows for a user or an account.
 */
public interface ViewResolver {

    View resolveUserSettingsView(User user);

    /**
     * An account is a Tenant; its settings page is resolved from it.
     */
    View resolveAccountSettingsView(Tenant tenant);
}
