package com.citrix.cpbm.platform.spi;

import com.vmops.model.User;

/**
 * Keeps the users of a tenant's account on a service instance.
 */
public interface UserLifecycleHandler {

    /** Creates the user on the instance. */
    void register(User user);
}
