package com.vmops.service;

import com.vmops.model.AccountType;

/**
 * Look-up of account types by ids given as text.
 */
public interface AccountTypeService {

    /** The account type with the id given as text, or null. */
    AccountType locateAccountTypeById(String id);
}
