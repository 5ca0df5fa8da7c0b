/*
 * Finds the newest handle that a tenant has on a service instance.
 */
package com.vmops.persistence.hibernate;

import org.hibernate.FlushMode;
import org.springframework.stereotype.Repository;

import com.vmops.model.TenantHandle;
import com.vmops.persistence.TenantHandleDAO;

@Repository
public class TenantHandleDAOImpl extends GenericHibernateDAO<TenantHandle> implements TenantHandleDAO {

    @Override
    public TenantHandle findLatest(String tenantUuid, String serviceInstanceId) {
        // Descending id with a limit of one picks the latest handle, or null when none exists;
        // manual flush mode stops the query from flushing pending session changes before it runs.
        return (TenantHandle) getSession()
                .createQuery(
                        "from TenantHandle h where h.tenant.uuid = :tenantUuid and h.serviceInstanceId = :serviceInstanceId order by h.id desc")
                .setParameter("tenantUuid", tenantUuid).setParameter("serviceInstanceId", serviceInstanceId)
                .setFlushMode(FlushMode.MANUAL).setMaxResults(1).uniqueResult();
    }
}
