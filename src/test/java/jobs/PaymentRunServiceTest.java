/*
 * Exercises the payment run job for one seeded tenant under different account-type flags and
 * tenant states. Each test forces statement 41001 to be unsettled, with 500 in both final charges
 * and amount to be settled. It saves any flag or state change through the DAOs and counts the
 * tenant's POSTED statements. It also checks that 41001 is the statement returned by a one-item
 * query. It then calls process with the tenant uuid and compares the POSTED count, that one-item
 * result and any PaymentTransaction recorded for the tenant. A count one lower plus a different
 * first entry means 41001 left POSTED; an unchanged count and entry means the run left it alone.
 */
package jobs;

import com.vmops.billing.job.service.impl.PaymentRunService;
import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingService;

import common.MockServiceConnectorMgtTestBase;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Resource;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Test cases for autopay and notional billing.
 *
 */
public class PaymentRunServiceTest extends MockServiceConnectorMgtTestBase {
    /**
     * The job under test. Each test calls process with the tenant uuid.
     */
    @Autowired
    private PaymentRunService paymentRunService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    /**
     * Used to scan every stored payment transaction for one that belongs to the test tenant.
     */
    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    /**
     * Injected by bean name and used only to list and count the tenant's POSTED statements.
     */
    @Resource(name = "billingService")
    private BillingService billingService;

    @Test
    public void testPaymentRunForAutoPay() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        //uuid : f132a5e3-f1ae-478b-999f-ddaf68e2b7db, accountStatement.id : 41001, accountType.autoPayRequired : true
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        AccountStatement stmt = accountStatementDAO.find(41001L);
        AccountType accountType = tenant.getAccountType();
        // Only the autopay flag is changed here. The account type returned by save is set back on
        // the tenant before the tenant is saved.
        accountType.setAutoPayRequired(true);
        accountType = accountTypeDAO.save(accountType);
        tenant.setAccountType(accountType);
        tenantDAO.save(tenant);
        // The same 500 goes into final charges and amount to be settled. The autopay transaction
        // is later expected to carry exactly this amount.
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);

        // Null paging arguments list all POSTED statements for the count. The (1, 1) query below
        // must return just one statement, and that statement must be 41001 before the run.
        int totalPosted = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1l, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        paymentRunService.process(uuid);

        PaymentTransaction ptObtained = null;
        // Takes the first transaction for this tenant. If none exists, ptObtained stays null and
        // the assertion after the loop throws.
        List<PaymentTransaction> pts = paymentTransactionDAO.findAll(null);
        for (PaymentTransaction pt : pts) {
            if (pt.getTenant().getUuid().equals(uuid)) {
                ptObtained = pt;
                break;
            }
        }
        Assert.assertEquals(500l, ptObtained.getAmount().longValue());

        int totalPostedAfterProcess = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();
        // Settling through autopay takes 41001 out of POSTED, so the count drops by one and 41001
        // is no longer the entry returned.
        Assert.assertEquals(totalPosted - 1, totalPostedAfterProcess);

        accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertTrue(41001 != accountStatements.get(0).getId().longValue());

    }

    @Test
    public void testPaymentRunForNotional() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        //uuid : f132a5e3-f1ae-478b-999f-ddaf68e2b7db, accountStatement.id : 41001
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        AccountStatement stmt = accountStatementDAO.find(41001L);
        AccountType accountType = tenant.getAccountType();
        // Only notional billing is switched on. The autopay flag keeps whatever value the stored
        // account type holds.
        accountType.setNotionalBilling(true);
        accountType = accountTypeDAO.save(accountType);
        tenant.setAccountType(accountType);
        tenantDAO.save(tenant);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);

        int totalPosted = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1l, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        paymentRunService.process(uuid);

        PaymentTransaction ptObtained = null;
        // As in the autopay test, the first transaction found for this tenant is kept. Here null
        // is the expected result.
        List<PaymentTransaction> pts = paymentTransactionDAO.findAll(null);
        for (PaymentTransaction pt : pts) {
            if (pt.getTenant().getUuid().equals(uuid)) {
                ptObtained = pt;
                break;
            }
        }
        // No Payment Transaction should be recorded
        Assert.assertNull(ptObtained);

        int totalPostedAfterProcess = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();
        // Even without any payment transaction, notional billing still takes 41001 out of POSTED.
        Assert.assertEquals(totalPosted - 1, totalPostedAfterProcess);

        accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertTrue(41001 != accountStatements.get(0).getId().longValue());

    }

    @Test
    public void testPaymentRunForAutoPayFalseAndNotionalFalse() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        //uuid : f132a5e3-f1ae-478b-999f-ddaf68e2b7db, accountStatement.id : 41001
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        AccountStatement stmt = accountStatementDAO.find(41001L);
        AccountType accountType = tenant.getAccountType();
        // Both flags are off, so the run is expected to neither pay nor move the statement.
        accountType.setNotionalBilling(false);
        accountType.setAutoPayRequired(false);
        accountType = accountTypeDAO.save(accountType);
        tenant.setAccountType(accountType);
        tenantDAO.save(tenant);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);

        int totalPosted = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1l, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());
        paymentRunService.process(uuid);

        PaymentTransaction ptObtained = null;
        List<PaymentTransaction> pts = paymentTransactionDAO.findAll(null);
        for (PaymentTransaction pt : pts) {
            if (pt.getTenant().getUuid().equals(uuid)) {
                ptObtained = pt;
                break;
            }
        }
        // No Payment Transaction should be recorded
        Assert.assertNull(ptObtained);

        int totalPostedAfterProcess = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();
        // The unchanged count, with 41001 still returned first, shows that the statement stayed
        // POSTED.
        Assert.assertEquals(totalPosted, totalPostedAfterProcess);

        accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertTrue(41001 == accountStatements.get(0).getId().longValue());

    }

    /**
     * Test the case if Tenant state is TERMINATED before PaymentAlertsCounter equals
     * to config.payment.alerts.max, the payment is due now
     */
    @Test
    public void testPaymentRunForTerminatedButAlertCounterIsLesserThanConfig() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        //accountStatement.id : 41001
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        //set the state to 'TERMINATED'
        tenant.setState(Tenant.State.TERMINATED);
        // set PaymentAlertsCounter to 1
        tenant.incrementPaymentAlertsCounter();
        tenantDAO.save(tenant);
        // One increment gives 1, so the counter starts at 0 for this tenant.
        Assert.assertEquals(1l, tenant.getPaymentAlertsCounter());
        
        AccountStatement stmt = accountStatementDAO.find(41001L);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);

        int totalPosted = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1l, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());

        // PaymentAlertsCounter is lesser than config.payment.alerts.max, the payment is due now should be updated
        paymentRunService.process(uuid);

        int totalPostedAfterProcess = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();
        Assert.assertEquals(totalPosted - 1, totalPostedAfterProcess);

        // The run also resets the counter to 0 on the same tenant object this test holds, which
        // the unnumbered assertion below checks.
        accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertFalse(41001 == accountStatements.get(0).getId().longValue());

        // 'PaymentAlertsCounter' should be set to 0
        Assert.assertEquals(0, tenant.getPaymentAlertsCounter());
    }

    /**
     * Test the case if Tenant state is TERMINATED before PaymentAlertsCounter is greater
     * or equals to config.payment.alerts.max, the payment is due now
     */
    @Test
    public void testPaymentRunForTerminatedButAlertCounterIsGreaterThanConfig() {
        String uuid = "f132a5e3-f1ae-478b-999f-ddaf68e2b7db";
        //accountStatement.id : 41001
        Tenant tenant = tenantService.getTenantByParam("uuid", uuid, false);
        // set the tenant.state to 'TERMINATED'
        tenant.setState(Tenant.State.TERMINATED);
        // set PaymentAlertsCounter to 5 , greater than config parameter config.payment.alerts.max
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        tenant.incrementPaymentAlertsCounter();
        Assert.assertEquals(5, tenant.getPaymentAlertsCounter());
        tenantDAO.save(tenant);

        AccountStatement stmt = accountStatementDAO.find(41001L);
        stmt.setFinalCharges(new BigDecimal(500));
        stmt.setSettled(false);
        stmt.setAmountToBeSettled(new BigDecimal(500));
        accountStatementDAO.save(stmt);

        int totalPosted = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();

        List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertEquals(1l, accountStatements.size());
        Assert.assertEquals(41001L, accountStatements.get(0).getId().longValue());

        // PaymentAlertsCounter is greater to config.payment.alerts.max,the payment is due now should NOT be updated
        paymentRunService.process(uuid);
        int totalPostedAfterProcess = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, null, null, false, null, null).size();
        // The count is unchanged and 41001 is still returned first, the same outcome as with both
        // flags off.
        Assert.assertEquals(totalPosted, totalPostedAfterProcess);
        accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
        Assert.assertTrue(41001 == accountStatements.get(0).getId().longValue());
    }
}
