package com.citrix.cpbm.platform.spi;

import java.util.Map;

import com.vmops.model.User;

/**
 * Keeps the users of a tenant's account on a service instance.
 */
public interface UserLifecycleHandler {

    /** Creates the user on the instance. */
    void register(User user);

    /** Brings the instance's copy of the user up to date with the portal's. */
    void update(User user);

    /** Sets the controls (limits and settings) the instance applies to the user. */
    void setControls(User user, Map<String, String> controls);
}
