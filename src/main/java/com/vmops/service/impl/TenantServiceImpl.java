/*
 * Creates tenant accounts, looks tenants up, and links them to cloud service instances, with each
 * public call running in one transaction. createAccount fills in the account type, source channel,
 * creator, user limit and a new account number before saving. When the owner has no id yet, it
 * saves the owner first, then attaches the owner to the saved tenant and publishes a user-creation
 * event. enableServiceForTenant registers the tenant with a cloud connector's account life cycle
 * handler before it stores a TenantHandle, so a handle is stored only when that registration
 * returns without throwing. getCurrentUser falls back to the root system user when no User is
 * signed in.
 */
package com.vmops.service.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.vmops.event.PortalEvent;
import com.vmops.event.UserCreation;
import com.vmops.internal.service.AccountNumberService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.ChannelDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.TenantHandleDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

/**
 * Every public method runs in a Spring transaction, so the saves made in one call commit together,
 * and a runtime exception rolls all of them back.
 */
@Service
@Transactional
public class TenantServiceImpl implements TenantService {

    @Autowired
    private TenantHandleDAO tenantHandleDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private AccountNumberService accountNumberService;

    @Autowired
    private PrivilegeService privilegeService;

    @Autowired
    private UserService userService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Override
    public Tenant createAccount(Tenant tenant, User owner, String channelParam, String accountTypeId) {
        // The caller's pending changes are written first, so that a failure of theirs is not
        // reported as one of the new account's.
        tenantDAO.flush();
        // When accountTypeId is null, the tenant must already carry an account type, because its
        // user limit is read from that type below.
        if (accountTypeId != null) {
            tenant.setAccountType(accountTypeDAO.find(accountTypeId));
        }
        // A null channel selects the default channel; any other value is looked up by its id.
        tenant.setSourceChannel(channelParam == null ? channelDAO.getDefaultChannel() : channelDAO.find(channelParam));
        // A creator the caller has already set is kept; otherwise the signed-in user, or root, is
        // recorded.
        if (tenant.getCreatedBy() == null) {
            tenant.setCreatedBy(getCurrentUser());
        }
        // The type's user limit is copied onto the tenant when the account is created.
        tenant.setMaxUsers(tenant.getAccountType().getMaxUsers());
        tenant.setAccountId(accountNumberService.next());

        // A new owner is saved before the tenant, whose row refers to the owner's, and joins the
        // tenant once it exists; an existing user is only made the owner.
        boolean newOwner = owner.getId() == null;
        if (newOwner) {
            userDAO.save(owner);
            privilegeService.newUser(owner);
        }
        tenant.setOwner(owner);
        tenantDAO.save(tenant);
        // Tenant privileges are set up only after the tenant has been saved.
        privilegeService.newTenant(tenant);
        if (newOwner) {
            owner.setTenant(tenant);
            tenant.getUsers().add(owner);
            // The event is published only for an owner created here; an existing user who is made
            // owner raises no creation event.
            eventPublisher.publishEvent(new PortalEvent(owner, null, new UserCreation(owner.getUsername())));
        }
        return tenant;
    }

    @Override
    public void setOwner(Tenant tenant, User owner) {
        // An owner with no tenant, or with another tenant, is refused. The check compares ids, so
        // a separate instance of the same tenant passes.
        if (owner.getTenant() == null || !owner.getTenant().getId().equals(tenant.getId())) {
            throw new IllegalArgumentException("The owner of a tenant must be one of its users");
        }
        tenant.setOwner(owner);
        tenantDAO.save(tenant);
    }

    @Override
    public TenantHandle enableServiceForTenant(Tenant tenant, String serviceInstanceUuid,
            Map<String, String> accountControls) {
        // An unknown uuid, or an instance that is not a cloud connector, is refused before
        // anything is registered.
        BaseConnector connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
        if (!(connector instanceof CloudConnector)) {
            throw new IllegalArgumentException("No cloud service instance " + serviceInstanceUuid);
        }
        ((CloudConnector) connector).getAccountLifeCycleHandler().register(tenant, accountControls);
        TenantHandle handle = new TenantHandle();
        handle.setTenant(tenant);
        handle.setServiceInstanceId(serviceInstanceUuid);
        // The handle is added to the tenant's own collection as well as saved, so the tenant
        // object lists it straight away.
        tenant.addHandle(handle);
        return tenantHandleDAO.save(handle);
    }

    @Override
    public List<Tenant> list(int page, int perPage, String name, String accountId, boolean includeSystemTenant,
            Tenant.State state, AccountType accountType, Channel sourceChannel, CurrencyValue currency, User owner,
            String country, Date createdFrom, Date createdTo) {
        // All filters, paging included, are passed unchanged to the DAO.
        return tenantDAO.list(page, perPage, name, accountId, includeSystemTenant, state, accountType, sourceChannel,
                currency, owner, country, createdFrom, createdTo);
    }

    @Override
    public TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceId) {
        // When a tenant has several handles for one instance, the DAO picks the latest.
        return tenantHandleDAO.findLatest(tenantUuid, serviceInstanceId);
    }

    @Override
    public Tenant get(String uuid) {
        // Searches on uuid alone and returns the first match, or null when there is none; an
        // unknown uuid does not throw.
        List<Tenant> tenants = tenantDAO.findByCriteria(null, Collections.<String, Object> singletonMap("uuid", uuid));
        return tenants.isEmpty() ? null : tenants.get(0);
    }

    @Override
    public void update(Tenant tenant) {
        tenantDAO.save(tenant);
    }

    @Override
    public Tenant getTenantByParam(String param, Object value, boolean refresh) {
        Tenant tenant;
        if ("id".equals(param)) {
            // The value is converted through its string form, so a Long, an Integer or a numeric
            // String all work; a non-numeric value throws NumberFormatException.
            tenant = tenantDAO.find(Long.valueOf(value.toString()));
        } else if ("uuid".equals(param)) {
            tenant = tenantDAO.findByUuid(value.toString());
        } else {
            throw new IllegalArgumentException("Tenants are not looked up by " + param);
        }
        // Only a tenant that was found is refreshed; a missing one returns null rather than
        // throwing.
        if (tenant != null && refresh) {
            tenantDAO.refresh(tenant);
        }
        return tenant;
    }

    /** The signed-in user, or the root user when no user is signed in. */
    private User getCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A principal of any other type, such as a plain name string, also falls back to root.
        if (authentication != null && authentication.getPrincipal() instanceof User) {
            return (User) authentication.getPrincipal();
        }
        return userService.getSystemUser(UserService.Handle.ROOT);
    }
}
