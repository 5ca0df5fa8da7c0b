package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.persistence.TenantHandleDAO;
import com.vmops.service.TenantService;

@Service
@Transactional
public class TenantServiceImpl implements TenantService {

    @Autowired
    private TenantHandleDAO tenantHandleDAO;

    @Override
    public Tenant createAccount(Tenant tenant, User owner, String channelParam, String accountTypeId) {
        throw new UnsupportedOperationException("account creation comes with the connector layer");
    }

    @Override
    public TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceId) {
        return tenantHandleDAO.findLatest(tenantUuid, serviceInstanceId);
    }
}
