package com.citrix.cpbm.billing.export.stream.result;

import java.util.List;

import com.vmops.model.billing.AccountStatement;

/** The account statements whose billing period ended on the stream's day. */
public class DailyAccountStatementStreamResult {

    /**
     * Renaming this field renames the export's keys, e.g. accountStatement[0].id.
     */
    private final List<AccountStatement> accountStatement;

    public DailyAccountStatementStreamResult(List<AccountStatement> accountStatement) {
        this.accountStatement = accountStatement;
    }

    public List<AccountStatement> getAccountStatement() {
        return accountStatement;
    }
}
