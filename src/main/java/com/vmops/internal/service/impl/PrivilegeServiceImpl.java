/*
 * Sets up Spring Security ACL entries for new tenants, users and service-provider users. Each
 * method works on the ACL of one object identity, keyed by model class and id, and hands the
 * entries to grant, which appends them and saves the ACL in one update. The CRUD roles get every
 * permission in ALL; individual users get READ_WRITE.
 */
package com.vmops.internal.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.domain.GrantedAuthoritySid;
import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.NotFoundException;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.acls.model.Sid;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.TenantDAO;

@Service
@Transactional
public class PrivilegeServiceImpl implements PrivilegeService {

    /**
     * Full rights, granted to the role that manages tenants or users.
     */
    private static final Permission[] ALL = { BasePermission.READ, BasePermission.WRITE, BasePermission.DELETE,
            BasePermission.ADMINISTRATION };

    private static final Permission[] READ_WRITE = { BasePermission.READ, BasePermission.WRITE };

    @Autowired
    private MutableAclService aclService;

    @Autowired
    private TenantDAO tenantDAO;

    @Override
    public void newTenant(Tenant tenant) {
        // createAcl refuses an identity that already has an ACL, so this runs once per tenant.
        MutableAcl acl = aclService.createAcl(new ObjectIdentityImpl(Tenant.class, tenant.getId()));
        grant(acl, new GrantedAuthoritySid("ROLE_ACCOUNT_CRUD"), ALL);
        // A tenant without an owner gets only the role entries.
        if (tenant.getOwner() != null) {
            grant(acl, new PrincipalSid(tenant.getOwner().getUsername()), READ_WRITE);
        }
    }

    @Override
    public void newUser(User user) {
        MutableAcl acl = aclService.createAcl(new ObjectIdentityImpl(User.class, user.getId()));
        grant(acl, new PrincipalSid(user.getUsername()), READ_WRITE);
        grant(acl, new GrantedAuthoritySid("ROLE_USER_CRUD"), ALL);
    }

    @Override
    public void newServiceProviderUser(User user) {
        // Service-provider users share the ACL of the system tenant, found by its fixed account
        // id.
        ObjectIdentity systemTenant = new ObjectIdentityImpl(Tenant.class, tenantDAO.findByAccountId(
                Tenant.SYSTEM_TENANT_ACCOUNT_ID).getId());
        MutableAcl acl;
        try {
            // The system tenant may not have an ACL yet; the first service-provider user creates
            // it.
            acl = (MutableAcl) aclService.readAclById(systemTenant);
        } catch (NotFoundException e) {
            acl = aclService.createAcl(systemTenant);
        }
        grant(acl, new PrincipalSid(user.getUsername()), READ_WRITE);
    }

    /** Adds one entry per permission, each a single bit, and stores the list. */
    private void grant(MutableAcl acl, Sid sid, Permission... permissions) {
        for (Permission permission : permissions) {
            // Inserting at the current size appends, keeping existing entries and their order;
            // nothing checks for an equal entry already present.
            acl.insertAce(acl.getEntries().size(), permission, sid, true);
        }
        aclService.updateAcl(acl);
    }
}
