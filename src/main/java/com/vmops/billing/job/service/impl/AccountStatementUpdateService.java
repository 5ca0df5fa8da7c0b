package com.vmops.billing.job.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.billing.job.service.BillingProcess;
import com.vmops.model.Invoice;
import com.vmops.model.Product;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.ProductDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.usage.persistence.UserDailyUsageDAO;

/**
 * The daily update of a tenant's account statements. Each user's spend in a statement's period, as
 * rated so far, is charged to the user's close-out invoice on it, and its renewal invoices are
 * posted once their renewal dates have come. Ended statements get their last update before they are
 * posted; the statement opened after them is that of today's period.
 */
@Service("accountStatementUpdate")
@Transactional
public class AccountStatementUpdateService implements BillingProcess {

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private UserDailyUsageDAO userDailyUsageDAO;

    @Autowired
    private ProductDAO productDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public void process(String tenantParam) {
        Tenant tenant = tenantService.get(tenantParam);
        Date now = dateTimeService.getCurrentDate();
        for (AccountStatement statement : billingAdminService.getAccountStatements(tenant,
                AccountStatement.State.PROVISIONAL, null, null, null, null, null)) {
            // Only periods that have already ended get their last update here; today's period is
            // updated after the loop.
            if (statement.getBillingPeriodEndDate().before(now)) {
                update(statement, now);
            }
        }
        // Runs after the ended statements, so today's statement is created, if the tenant has
        // none, only once those are up to date.
        update(billingAdminService.getOrCreateCurrentAccountStatement(tenant), now);
    }

    private void update(AccountStatement statement, Date now) {
        for (User user : statement.getTenant().getUsers()) {
            // A LinkedHashMap keeps the DAO's product order in the spends handed to the invoice.
            Map<Product, BigDecimal> spends = new LinkedHashMap<Product, BigDecimal>();
            for (Map.Entry<Long, BigDecimal> spend : userDailyUsageDAO.getSpendByProduct(user.getId(),
                    statement.getBillingPeriodStartDate(), statement.getBillingPeriodEndDate()).entrySet()) {
                // The DAO keys spend by product id, while the invoice is charged by Product.
                spends.put(productDAO.find(spend.getKey()), spend.getValue());
            }
            // A user with no rated spend in the period leaves the close-out invoice untouched.
            if (!spends.isEmpty()) {
                billingAdminService.chargeCloseOutInvoice(user, statement, spends);
            }
        }
        for (Invoice renewal : statement.getRenewalInvoices()) {
            // A renewal is posted on its start date itself or later. A start later than now waits
            // for a later run.
            if (!renewal.getServiceStartDate().after(now)) {
                billingAdminService.postInvoice(statement.getTenant(), renewal, statement, now, "Renewal");
            }
        }
    }
}
