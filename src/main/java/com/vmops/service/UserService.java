package com.vmops.service;

import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.spi.Connector;
import com.vmops.model.Profile;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.service.exceptions.TenantRequiredException;
import com.vmops.service.exceptions.UserAlreadyExistsException;
import com.vmops.service.exceptions.UserAuthorizationInvalidException;

/**
 * The users of the tenants: creation, look-up, listing, verification of their addresses and
 * registration on service instances, where each registration is recorded as a handle.
 */
public interface UserService {

    /** The users the portal itself acts as, by their usernames. */
    enum Handle {
        /**
         * ROOT is the user with the username "root"; getSystemUser finds it by that name.
         */
        ROOT("root");

        private final String username;

        Handle(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    /**
     * Saves a new user as a member of the tenant, with the "User" profile if it has none, and
     * gives it access to itself.
     */
    void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException, UserAlreadyExistsException;

    /**
     * The user whose "id", "uuid", "username" (in any case) or "email" has the value, read anew
     * from the database if refresh is set.
     *
     * @throws com.vmops.service.exceptions.NoSuchUserException if there is none
     */
    User getUserByParam(String param, Object value, boolean refresh);

    /** The user with the param of User.getParam(). */
    User get(String param);

    /**
     * A page (1-based; perPage 0 for all) of the users of the profile and the tenant (its id) whose
     * username starts with the search text and with a character of the range ("A-D", "0-9"; "All"
     * for any), both ignoring case, ordered by the property; a null argument means any.
     */
    List<User> list(int page, int perPage, String search, String orderBy, boolean descending, Profile profile,
            String tenantId, String alphaFilter);

    /** The number of users list gives for the same filters. */
    int count(String search, Profile profile, String tenantId, String alphaFilter);

    /**
     * Checks the token of a link made at genTime (0 for one that does not expire and 24 hours
     * otherwise) for the user and marks the user's email address verified.
     */
    User verifyAuthorization(long userId, String auth, long genTime) throws UserAuthorizationInvalidException;

    /** Saves the user's changes, its new address included. */
    void save(User user);

    /** Saves the user's changes and passes them on to the service instances the user is on. */
    void update(User user);

    /**
     * Refresh works on the object given and returns nothing; reload gives the user as the database
     * has it.
     */
    void refresh(User user);

    /** The user as the database has it. */
    User reload(User user);

    void activate(User user);

    /**
     * Registers the user on the instance of a cloud connector and records the user's handle there;
     * other connectors (or none) do nothing and give null.
     */
    UserHandle setupUserForCloudOps(User user, Connector connector);

    /** Changes the user's personal details; the locale is given as "en_US". */
    User updateUser(String uuid, String firstName, String lastName, String timeZone, String locale, String phone);

    /**
     * Registers an enabled user of an active tenant on each of the tenant's service instances the
     * user is not on yet; the result tells, by instance uuid, whether that worked.
     */
    Map<String, Boolean> enableServices(Tenant tenant, User user);

    /**
     * Whether the user holds the authority of that name.
     */
    boolean hasAuthority(User user, String authority);

    /**
     * The portal's own user for the handle, found by the handle's username, such as "root" for
     * ROOT.
     */
    User getSystemUser(Handle handle);
}
