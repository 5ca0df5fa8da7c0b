/*
 * Manages portal users: creating them in a tenant, looking them up by one of several keys, listing
 * and counting them, checking e-mail authorization links, and registering them with cloud service
 * instances. Lookups go through getUserByParam, which throws NoSuchUserException instead of
 * returning null, and find, which maps a key name to a DAO query. update saves and flushes the
 * user, then passes the change to the user life cycle handler of each cloud connector the user has
 * a handle for. enableServices picks each instance the tenant has a handle for but the user does
 * not, and setupUserForCloudOps registers the user there and stores a UserHandle.
 */
package com.vmops.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.Connector;
import com.vmops.event.PortalEvent;
import com.vmops.event.UserCreation;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.Profile;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.persistence.ProfileDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.persistence.UserHandleDAO;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.NoSuchUserException;
import com.vmops.service.exceptions.TenantRequiredException;
import com.vmops.service.exceptions.UserAlreadyExistsException;
import com.vmops.service.exceptions.UserAuthorizationInvalidException;

@Service
@Transactional
public class UserServiceImpl implements UserService {

    /** The profile of a user created without one. */
    private static final String DEFAULT_PROFILE = "User";

    /** The alphabet filter that filters nothing. */
    private static final String ALL = "All";

    /** How long the link of an authorization token is valid: 24 hours. */
    private static final long AUTHORIZATION_VALIDITY = 24L * 60 * 60 * 1000;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private ProfileDAO profileDAO;

    @Autowired
    private UserHandleDAO userHandleDAO;

    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Override
    public void createUserInTenant(User user, Tenant tenant) throws TenantRequiredException,
            UserAlreadyExistsException {
        // Both checks run before anything is written, so a refused user leaves no row behind.
        if (tenant == null) {
            throw new TenantRequiredException();
        }
        // The username lookup takes no tenant, so usernames must be unique across all tenants, not
        // just within one.
        if (userDAO.findByUsername(user.getUsername()) != null) {
            throw new UserAlreadyExistsException();
        }
        user.setTenant(tenant);
        if (user.getProfile() == null) {
            user.setProfile(profileDAO.findByName(DEFAULT_PROFILE));
        }
        userDAO.save(user);
        privilegeService.newUser(user);
        // The tenant's user collection is updated in memory too, so the tenant lists the new user
        // within this transaction.
        tenant.getUsers().add(user);
        eventPublisher.publishEvent(new PortalEvent(user, null, new UserCreation(user.getUsername())));
    }

    @Override
    public User getUserByParam(String param, Object value, boolean refresh) {
        // A null value counts as not found, so it throws NoSuchUserException like an unknown key
        // does, rather than a NullPointerException.
        User user = value == null ? null : find(param, value.toString());
        if (user == null) {
            throw new NoSuchUserException();
        }
        if (refresh) {
            userDAO.refresh(user);
        }
        return user;
    }

    /**
     * Returns null when nothing matches or when an id is not a number; it throws only for a key
     * name it does not support.
     */
    private User find(String param, String value) {
        if ("id".equals(param)) {
            try {
                return userDAO.find(Long.valueOf(value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("username".equals(param)) {
            return userDAO.findByUsername(value);
        }
        if ("uuid".equals(param) || "email".equals(param)) {
            // For uuid and email, the first user the criteria query returns is the one used.
            List<User> users = userDAO.findByCriteria(null, Collections.<String, Object> singletonMap(param, value));
            return users.isEmpty() ? null : users.get(0);
        }
        throw new IllegalArgumentException("Users are not looked up by " + param);
    }

    @Override
    public User get(String param) {
        // The argument is looked up as a uuid, and an unknown value throws NoSuchUserException.
        return getUserByParam("uuid", param, false);
    }

    @Override
    public List<User> list(int page, int perPage, String search, String orderBy, boolean descending,
            Profile profile, String tenantId, String alphaFilter) {
        // A null tenant id means no tenant filter, and a non-numeric one throws
        // NumberFormatException. The alphabet filter All is passed on as null.
        return userDAO.findUsers(search, profile, tenantId == null ? null : Long.valueOf(tenantId),
                ALL.equals(alphaFilter) ? null : alphaFilter, orderBy, descending, page, perPage);
    }

    @Override
    public int count(String search, Profile profile, String tenantId, String alphaFilter) {
        // Maps the filters the same way list does, so the count matches the pages that list
        // returns.
        return userDAO.countUsers(search, profile, tenantId == null ? null : Long.valueOf(tenantId),
                ALL.equals(alphaFilter) ? null : alphaFilter);
    }

    /**
     * genTime is a wall-clock time (System.currentTimeMillis) stamped into the link, so its age is
     * taken on the same clock.
     */
    @Override
    public User verifyAuthorization(long userId, String auth, long genTime) throws UserAuthorizationInvalidException {
        User user = getUserByParam("id", userId, false);
        // Because && binds tighter than ||, the link fails if it is older than 24 hours or if the
        // token differs from getAuthorization(genTime); a genTime of 0 skips only the age check.
        // Example: a link checked 25 hours after genTime is 90,000,000 ms old, which exceeds
        // 86,400,000, so it throws.
        if (genTime != 0 && System.currentTimeMillis() - genTime > AUTHORIZATION_VALIDITY
                || !user.getAuthorization(genTime).equals(auth)) {
            throw new UserAuthorizationInvalidException();
        }
        user.setEmailVerified(true);
        return user;
    }

    /** Flushes, so that a new address has its id at once. */
    @Override
    public void save(User user) {
        userDAO.save(user);
        userDAO.flush();
    }

    @Override
    public void update(User user) {
        save(user);
        // Handles whose instance is not found, or is not a cloud connector, are skipped; the rest
        // are told of the change only after the save and flush.
        for (UserHandle handle : user.getUserHandles()) {
            BaseConnector connector = connectorManagementService.getServiceInstance(handle.getServiceInstanceUuid());
            if (connector instanceof CloudConnector) {
                ((CloudConnector) connector).getUserLifeCycleHandler().update(user);
            }
        }
    }

    @Override
    public void refresh(User user) {
        userDAO.refresh(user);
    }

    @Override
    public User reload(User user) {
        // Looks the user up again by id without a refresh, and throws if the user no longer
        // exists.
        return getUserByParam("id", user.getId(), false);
    }

    @Override
    public void activate(User user) {
        user.setEnabled(true);
        // save flushes, so the enabled flag is written at once.
        save(user);
    }

    @Override
    public UserHandle setupUserForCloudOps(User user, Connector connector) {
        // A connector that is not a cloud connector yields null, which enableServices reports as
        // false.
        if (!(connector instanceof CloudConnector)) {
            return null;
        }
        CloudConnector cloudConnector = (CloudConnector) connector;
        // The user is registered with the instance before the handle is stored, so a registration
        // that throws stores no handle.
        cloudConnector.getUserLifeCycleHandler().register(user);
        // The handle records the instance's UUID; its last two values are left null.
        UserHandle handle = new UserHandle(user, cloudConnector.getServiceInstanceConfiguration().getInstanceUUID(),
                null, null);
        user.addHandle(handle);
        return userHandleDAO.save(handle);
    }

    @Override
    public User updateUser(String uuid, String firstName, String lastName, String timeZone, String locale,
            String phone) {
        User user = get(uuid);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setTimeZone(timeZone);
        // Spring's StringUtils parses the locale string, so a value such as en_US becomes that
        // Locale.
        user.setLocale(StringUtils.parseLocaleString(locale));
        user.setPhone(phone);
        // update also passes the new details to every cloud instance the user has a handle for.
        update(user);
        return user;
    }

    @Override
    public Map<String, Boolean> enableServices(Tenant tenant, User user) {
        Map<String, Boolean> enabled = new HashMap<String, Boolean>();
        // An inactive tenant or a disabled user gets an empty map, and nothing is registered.
        if (tenant.getState() != Tenant.State.ACTIVE || !user.isEnabled()) {
            return enabled;
        }
        // The set starts with the user's existing instances, so add returns false for those and
        // for repeated tenant handles. Example: if the user has A and the tenant has A, B and B,
        // only B is set up, and only once.
        Set<String> instances = new HashSet<String>();
        for (UserHandle handle : user.getUserHandles()) {
            instances.add(handle.getServiceInstanceUuid());
        }
        for (TenantHandle tenantHandle : tenant.getTenantHandles()) {
            String instance = tenantHandle.getServiceInstanceId();
            if (instances.add(instance)) {
                BaseConnector connector = connectorManagementService.getServiceInstance(instance);
                // An instance that is not a Connector is reported as false without any
                // registration call.
                enabled.put(instance, connector instanceof Connector
                        && setupUserForCloudOps(user, (Connector) connector) != null);
            }
        }
        return enabled;
    }

    @Override
    public boolean hasAuthority(User user, String authority) {
        // Authority names are compared exactly, case included.
        for (GrantedAuthority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public User getSystemUser(Handle handle) {
        // Returns whatever the username lookup gives for the handle's username, which may be null.
        return userDAO.findByUsername(handle.getUsername());
    }
}
