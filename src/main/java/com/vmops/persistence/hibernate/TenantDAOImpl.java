package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Tenant;
import com.vmops.persistence.TenantDAO;

@Repository
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {

    @Override
    public Tenant findByAccountId(String accountId) {
        return findUnique("accountId", accountId);
    }

    @Override
    public Tenant findByUuid(String uuid) {
        return findUnique("uuid", uuid);
    }
}
