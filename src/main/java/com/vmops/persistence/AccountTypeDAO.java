package com.vmops.persistence;

import com.vmops.model.AccountType;

/**
 * Account type look-ups, added to the generic operations.
 */
public interface AccountTypeDAO extends GenericDAO<AccountType> {

    /** The type given to accounts that register themselves. */
    AccountType getDefaultRegistrationAccountType();

    AccountType getOnDemandPostPaidAccountType();
}
