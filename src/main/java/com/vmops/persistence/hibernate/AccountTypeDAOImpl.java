/*
 * Hibernate look-ups of two particular account types: the one flagged for default registration and
 * the one with the on-demand postpaid name.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.AccountType;
import com.vmops.persistence.AccountTypeDAO;

@Repository
public class AccountTypeDAOImpl extends GenericHibernateDAO<AccountType> implements AccountTypeDAO {

    @Override
    public AccountType getDefaultRegistrationAccountType() {
        // findUnique gives null when no type has the flag; if several do, uniqueResult throws.
        return findUnique("defaultRegistration", true);
    }

    @Override
    public AccountType getOnDemandPostPaidAccountType() {
        return findUnique("name", AccountType.ON_DEMAND_POSTPAID);
    }
}
