/*
 * Hibernate queries for a tenant's account statements and its ledger credit records.
 * getAccountStatements builds a Criteria: a fixed tenant filter, optional state and settled
 * filters, a primary order with an id tie-break, then optional paging.
 * listPaymentAndCreditsSalesLedgerRecords runs HQL that reaches the tenant through each record's
 * statement. refresh writes pending changes before reloading.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.persistence.billing.AccountStatementDAO;

@Repository
public class AccountStatementDAOImpl extends GenericHibernateDAO<AccountStatement> implements AccountStatementDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, AccountStatement.OrderBy orderBy, Boolean ascending) {
        Criteria criteria = getSession().createCriteria(AccountStatement.class).add(Restrictions.eq("tenant", tenant));
        if (state != null) {
            criteria.add(Restrictions.eq("state", state));
        }
        if (settled != null) {
            criteria.add(Restrictions.eq("settled", settled));
        }
        String property = orderBy == null ? AccountStatement.OrderBy.BILLING_PERIOD_START_DATE.getProperty() : orderBy
                .getProperty();
        // Only Boolean.TRUE sorts ascending, so both null and false give descending order.
        boolean asc = Boolean.TRUE.equals(ascending);
        criteria.addOrder(asc ? Order.asc(property) : Order.desc(property));
        // The id key, in the same direction, fixes the order of statements that share a primary
        // value, so consecutive pages neither overlap nor skip rows.
        criteria.addOrder(asc ? Order.asc("id") : Order.desc("id"));
        if (page != null && perPage != null && page > 0 && perPage > 0) {
            // Page 3 of 20 starts at row (3-1)*20 = 40; a null, zero or negative page or size
            // leaves the list unpaged.
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, int page, int perPage) {
        // Ordering by createdAt and then id keeps records made at the same instant in a stable
        // order across pages.
        Query query = getSession().createQuery(
                "from SalesLedgerCreditRecord r where r.accountStatement.tenant = :tenant order by r.createdAt, r.id")
                .setParameter("tenant", tenant);
        // A zero or negative page or size returns every record.
        if (page > 0 && perPage > 0) {
            query.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return query.list();
    }

    /** Pending changes are written first, so that the reloaded state holds them. */
    @Override
    public void refresh(AccountStatement entity) {
        flush();
        super.refresh(entity);
    }
}
