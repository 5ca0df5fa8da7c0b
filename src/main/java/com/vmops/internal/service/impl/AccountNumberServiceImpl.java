/*
 * Reads every non-null tenant account id from the database and keeps the greatest one made of two
 * capital letters followed by digits, then adds one to its number. The whole id must match, so ids
 * with lowercase letters or other characters are skipped.
 */
package com.vmops.internal.service.impl;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.AccountNumberService;

/**
 * The next account id follows the highest one in use, keeping its letters and digit count.
 */
@Service
@Transactional
public class AccountNumberServiceImpl implements AccountNumberService {

    private static final Pattern ACCOUNT_NUMBER = Pattern.compile("([A-Z][A-Z])(\\d+)");

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public String next() {
        @SuppressWarnings("unchecked")
        List<String> accountIds = sessionFactory.getCurrentSession()
                .createQuery("select t.accountId from Tenant t where t.accountId is not null").list();
        // Starting point when no id matches, so an empty table yields AA000001.
        String letters = "AA";
        String digits = "000000";
        for (String accountId : accountIds) {
            Matcher matcher = ACCOUNT_NUMBER.matcher(accountId);
            // Letters decide first, and digits only break ties, compared as numbers: AB000001
            // beats AA999999, and AA0005 beats AA000004, giving AA0006.
            if (matcher.matches()
                    && (matcher.group(1).compareTo(letters) > 0 || matcher.group(1).equals(letters)
                            && Long.parseLong(matcher.group(2)) > Long.parseLong(digits))) {
                letters = matcher.group(1);
                digits = matcher.group(2);
            }
        }
        // The format pads but never cuts: AB000123 gives AB000124, while AA999999 gives AA1000000.
        return letters + String.format("%0" + digits.length() + "d", Long.parseLong(digits) + 1);
    }
}
