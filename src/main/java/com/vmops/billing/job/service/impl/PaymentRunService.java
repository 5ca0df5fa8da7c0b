package com.vmops.billing.job.service.impl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.vmops.billing.job.service.BillingProcess;
import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.portal.config.Configuration;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingService;

/**
 * The payment run of a tenant: what its posted, unsettled statements leave to pay, which the latest
 * of them holds in full, is paid and those statements settled. Autopay accounts are charged through
 * the payment gateway, notional accounts are credited without a charge, other accounts pay by
 * themselves. A terminated tenant owes at once and is charged, until its payment alerts reach the
 * configured maximum; a failed charge raises an alert, a payment clears them.
 * <p>
 * Not proxied, so that it can be injected by its class: the run makes its own transaction, or joins
 * the caller's.
 */
@Service
public class PaymentRunService implements BillingProcess {

    @Autowired
    private TenantService tenantService;

    @Resource(name = "billingService")
    private BillingService billingService;

    @Autowired
    private Configuration appConfig;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public void process(final String tenantParam) {
        // The template's default propagation joins a running transaction or starts one, so
        // settlement and alert counts commit or roll back as one.
        new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                run(tenantService.get(tenantParam));
            }
        });
    }

    private void run(Tenant tenant) {
        AccountType accountType = tenant.getAccountType();
        boolean terminated = tenant.getState() == Tenant.State.TERMINATED;
        // && binds before ||. The run stops when a terminated tenant's alerts are at the maximum,
        // or when an active tenant is neither autopay nor notional. A terminated tenant is charged
        // whatever its account type.
        if (terminated && tenant.getPaymentAlertsCounter() >= appConfig
                .getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_paymentAlerts_max) || !terminated
                && !accountType.isAutoPayRequired() && !accountType.isNotionalBilling()) {
            return;
        }
        List<AccountStatement> due = new ArrayList<AccountStatement>();
        for (AccountStatement statement : billingService.getAccountStatements(tenant, AccountStatement.State.POSTED,
                null, null, false, null, null)) {
            // Statements with nothing left, or with a credit, are not paid.
            if (statement.getAmountToBeSettled().signum() > 0) {
                due.add(statement);
            }
        }
        if (due.isEmpty()) {
            return;
        }
        // The first statement is taken as the latest, whose amount carries the others in full.
        // Example: statements with 40 and 100 left, where the 100 includes the 40: 100 is paid and
        // both are settled. This relies on the list coming newest first.
        SalesLedgerRecord payment = billingService.addPaymentOrCredit(tenant, due.get(0).getAmountToBeSettled(),
                accountType.isNotionalBilling() ? SalesLedgerRecord.Type.NOTIONAL : SalesLedgerRecord.Type.AUTO,
                "Payment run", null);
        // A null record is a failed charge. The statements stay unsettled for the next run, and
        // the counter moves a terminated tenant toward the maximum that stops its runs.
        if (payment == null) {
            tenant.incrementPaymentAlertsCounter();
            return;
        }
        for (AccountStatement statement : due) {
            statement.setSettled(true);
        }
        tenant.resetPaymentAlertsCounter();
    }
}
