package com.vmops.service;

import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * How far a user's profile reaches: over every tenant (the service provider's users), over the
 * user's own tenant (its administrators) or only over the user itself.
 */
public interface AuthorityService {

    /** Whether the user's authority reaches every tenant. */
    boolean isServiceProvider(User user);

    /** Whether the user's authority reaches the whole tenant. */
    boolean administers(User user, Tenant tenant);

    /** Whether the actor may act in the user's name: as the user itself or as one who administers its tenant. */
    boolean mayActFor(User actor, User user);
}
