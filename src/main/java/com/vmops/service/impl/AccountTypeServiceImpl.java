/*
 * Looks up account types by id through the account type DAO, inside a Spring transaction that each
 * public method joins or opens.
 */
package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.AccountType;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.service.AccountTypeService;

@Service
@Transactional
public class AccountTypeServiceImpl implements AccountTypeService {

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    @Override
    public AccountType locateAccountTypeById(String id) {
        return accountTypeDAO.find(id);
    }
}
