/*
 * Answers reach questions by checking named authorities on a user through the user service;
 * administers builds on isServiceProvider, and mayActFor builds on administers.
 */
package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.AuthorityService;
import com.vmops.service.UserService;

/**
 * Reads the reach of a user from the authorities of its profile: ROLE_ROOT reaches every tenant,
 * ROLE_ACCOUNT_ADMIN the user's own.
 */
@Service
@Transactional
public class AuthorityServiceImpl implements AuthorityService {

    private static final String SERVICE_PROVIDER = "ROLE_ROOT";

    private static final String TENANT_ADMIN = "ROLE_ACCOUNT_ADMIN";

    @Autowired
    private UserService userService;

    @Override
    public boolean isServiceProvider(User user) {
        return userService.hasAuthority(user, SERVICE_PROVIDER);
    }

    @Override
    public boolean administers(User user, Tenant tenant) {
        // Because && binds tighter than ||, a service provider passes outright, while a tenant
        // admin passes only when both tenants are non-null and their ids match.
        return isServiceProvider(user) || userService.hasAuthority(user, TENANT_ADMIN) && user.getTenant() != null
                && tenant != null && user.getTenant().getId().equals(tenant.getId());
    }

    @Override
    public boolean mayActFor(User actor, User user) {
        // A user may act for itself, judged by id equality; otherwise the actor must administer
        // the target user's tenant.
        return actor.getId().equals(user.getId()) || administers(actor, user.getTenant());
    }
}
