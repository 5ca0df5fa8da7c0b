/*
 * Finds a tenant by account id or uuid, and lists tenants through a Criteria query built from
 * optional filters, each skipped when its argument is null. The list can be paged and is ordered
 * by name and then id.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.AccountType;
import com.vmops.model.Channel;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Tenant;
import com.vmops.model.User;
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

    @Override
    @SuppressWarnings("unchecked")
    public List<Tenant> list(int page, int perPage, String name, String accountId, boolean includeSystemTenant,
            Tenant.State state, AccountType accountType, Channel sourceChannel, CurrencyValue currency, User owner,
            String country, Date createdFrom, Date createdTo) {
        Criteria criteria = getSession().createCriteria(Tenant.class);
        if (name != null) {
            // Case-insensitive substring match: a name of acme finds both Acme Ltd and NewACME.
            criteria.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
        }
        if (accountId != null) {
            criteria.add(Restrictions.eq("accountId", accountId));
        }
        // The or keeps tenants that have no account id, which a bare not-equal would drop because
        // an SQL comparison with null is never true.
        if (!includeSystemTenant) {
            criteria.add(Restrictions.or(Restrictions.isNull("accountId"), Restrictions.ne("accountId",
                    Tenant.SYSTEM_TENANT_ACCOUNT_ID)));
        }
        if (state != null) {
            criteria.add(Restrictions.eq("state", state));
        }
        if (accountType != null) {
            criteria.add(Restrictions.eq("accountType", accountType));
        }
        if (sourceChannel != null) {
            criteria.add(Restrictions.eq("sourceChannel", sourceChannel));
        }
        if (currency != null) {
            criteria.add(Restrictions.eq("currency", currency));
        }
        if (owner != null) {
            criteria.add(Restrictions.eq("owner", owner));
        }
        if (country != null) {
            // The alias joins the address only when a country is given, so tenants without an
            // address still appear in searches that do not filter on country.
            criteria.createAlias("address", "address").add(Restrictions.eq("address.country", country));
        }
        // createdFrom is inclusive and createdTo exclusive, so back-to-back ranges neither overlap
        // nor leave gaps.
        if (createdFrom != null) {
            criteria.add(Restrictions.ge("createdAt", createdFrom));
        }
        if (createdTo != null) {
            criteria.add(Restrictions.lt("createdAt", createdTo));
        }
        // Page 2 with 25 per page starts at row 25; a zero or negative page or size returns all
        // matches.
        if (page > 0 && perPage > 0) {
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        // id breaks ties between tenants with the same name so the paging stays stable.
        return criteria.addOrder(Order.asc("name")).addOrder(Order.asc("id")).list();
    }
}
