/*
 * Builds a tenant's account statements and links each one to the statement before it, in order of
 * billing period start. A new statement takes the previous one's amount to be settled as its
 * balance forward and starting final charges, and gets one spend summary per tenant user. After a
 * statement is posted, carryForward updates the provisional statement that follows it.
 */
package com.vmops.service.impl.billing;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.service.billing.BillingUtilityService;
import com.vmops.usage.model.BillingPeriodDates;

@Service
@Transactional
public class BillingUtilityServiceImpl implements BillingUtilityService {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Override
    public AccountStatement createAccountStatement(Tenant tenant, BillingPeriodDates period,
            AccountStatement previous) {
        AccountStatement statement = new AccountStatement(tenant, period.getBillingPeriodStartDate(),
                period.getBillingPeriodEndDate());
        // With no previous statement, as for a tenant's first period, the balance forward stays
        // unset and final charges keep whatever the constructor gives them.
        if (previous != null) {
            statement.setBalanceForward(previous.getLatestSalesLedgerRecord());
            statement.setBalanceForwardAmount(previous.getAmountToBeSettled());
            statement.setFinalCharges(previous.getAmountToBeSettled());
        }
        for (User user : tenant.getUsers()) {
            statement.getUserSpendSummary().add(new UserSpendSummary(statement, user));
        }
        return accountStatementDAO.save(statement);
    }

    @Override
    public void updateFinalCharges(AccountStatement statement) {
        // Statements come newest first, so the first one starting before this statement is the one
        // just before it; with none, the balance forward amount is left as it was.
        for (AccountStatement earlier : getStatements(statement.getTenant(), false)) {
            if (earlier.getBillingPeriodStartDate().before(statement.getBillingPeriodStartDate())) {
                statement.setBalanceForwardAmount(earlier.getFinalCharges());
                break;
            }
        }
        statement.updateFinalCharges();
    }

    @Override
    public void carryForward(AccountStatement posted) {
        // Ascending order makes the first statement starting after the posted one its direct
        // successor. The return stops the search there, so later statements are never touched, and
        // a successor that is already posted is left unchanged.
        for (AccountStatement next : getStatements(posted.getTenant(), true)) {
            if (next.getBillingPeriodStartDate().after(posted.getBillingPeriodStartDate())) {
                if (next.getState() == AccountStatement.State.PROVISIONAL) {
                    next.setBalanceForward(posted.getLatestSalesLedgerRecord());
                    updateFinalCharges(next);
                    // Each live record is voided and replaced by its reissued copy, so the records
                    // are entered again after the balance forward and final charges have been
                    // updated.
                    List<SalesLedgerRecord> records = next.getSalesLedgerNonVoidedRecords();
                    for (SalesLedgerRecord record : records) {
                        record.setVoided(true);
                    }
                    for (SalesLedgerRecord record : records) {
                        next.addSalesLedgerRecord(record.reissue());
                    }
                }
                return;
            }
        }
    }

    /** The tenant's statements by the start of their periods. */
    private List<AccountStatement> getStatements(Tenant tenant, boolean ascending) {
        return accountStatementDAO.getAccountStatements(tenant, null, null, null, null,
                AccountStatement.OrderBy.BILLING_PERIOD_START_DATE, ascending);
    }
}
