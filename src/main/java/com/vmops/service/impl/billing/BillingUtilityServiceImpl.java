package com.vmops.service.impl.billing;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Invoice;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.SequenceService;
import com.vmops.service.billing.BillingUtilityService;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.utils.BillingUtils;

@Service
@Transactional
public class BillingUtilityServiceImpl implements BillingUtilityService {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private Configuration config;

    @Override
    public AccountStatement createNextAccountStatement(AccountStatement previous) {
        Tenant tenant = previous.getTenant();
        BillingPeriodDates period = BillingUtils.getNextBillingPeriodDates(tenant, previous, config);
        Date start = period.getBillingPeriodStartDate();
        Date end = period.getBillingPeriodEndDate();
        AccountStatement statement = new AccountStatement(tenant, start, end);
        statement.setBalanceForward(previous.getLatestSalesLedgerRecord());
        statement.setBalanceForwardAmount(previous.getAmountToBeSettled());
        statement.setFinalCharges(previous.getAmountToBeSettled());
        for (User user : tenant.getUsers()) {
            statement.getUserSpendSummary().add(new UserSpendSummary(statement, user));
            statement.addInvoice(new Invoice(tenant, user, statement, start, end, Invoice.Type.CloseOut,
                    nextInvoiceHandle()));
        }
        for (Subscription subscription : subscriptionService.findAllSubscriptionsByState(tenant, null, null, null, 0,
                0, Subscription.State.ACTIVE)) {
            Invoice renewal = new Invoice(tenant, subscription.getUser(), statement, start, end,
                    Invoice.Type.Renewal, nextInvoiceHandle());
            renewal.setSubscription(subscription);
            statement.addInvoice(renewal);
        }
        return accountStatementDAO.save(statement);
    }

    private String nextInvoiceHandle() {
        return sequenceService.nextValue(
                config.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).toString();
    }
}
