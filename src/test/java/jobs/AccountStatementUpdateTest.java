/*
 * Runs the account-statement update billing process against seeded tenants and checks the
 * resulting close-out invoices, invoice items, provisional account statements and renewal
 * invoices. Each test looks up a tenant by a fixed id, calls process on the injected
 * accountStatementUpdate bean, and reads results back through BillingAdminService. The database is
 * initialised before each test's transaction and reset once after the whole class. The mock clock
 * that one test moves forward is restored to the real time after every test. Most amounts are
 * compared through doubleValue(), but where BigDecimal equality is used the scale must match as
 * well.
 */
package jobs;

import com.vmops.billing.job.service.BillingProcess;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.ProductDAO;
import com.vmops.service.TenantService;
import com.vmops.service.billing.BillingAdminService;

import common.DailyUsageTestsBase;
import common.MockDateTimeServiceSetter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.transaction.BeforeTransaction;

public class AccountStatementUpdateTest
        extends DailyUsageTestsBase {
    /**
     * The process under test, chosen by qualifier among BillingProcess beans. Most tests pass it
     * tenant.getParam(), but testRenewalInvoicePosting passes tenant.getUuid().
     */
    @Autowired
    @Qualifier("accountStatementUpdate")
    BillingProcess accountStatementUpdate;

    @Autowired
    TenantService tenantService;

    @Autowired
    BillingAdminService billingAdminService;

    @Autowired
    ProductDAO productDAO;

    /**
     * Sets the current date that billing code sees. testRenewalInvoicePosting2 moves it forward
     * and after() puts it back.
     */
    @Autowired
    protected MockDateTimeServiceSetter mockDateTimeServiceSetter;

    /**
     * Loads seed data before each test's transaction starts. Any exception is only printed, so a
     * failed load shows up later as assertion failures rather than here.
     */
    @BeforeTransaction
    public void init() {
        try {
            initializeDB(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @After
    public void after() {
        // Resets the mock clock to real time so that a date moved by one test does not carry into
        // the next.
        mockDateTimeServiceSetter.setCurrentDate(new Date());
    }

    @Test
    public void testUpdateAccountStatementUpdateForTheTenantForWhichNoInvoiceItemsExists() {
        logger.debug("Executing testUpdateAccountStatementUpdateForTheTenantForWhichNoInvoiceItemsExists");

        Tenant tenant = tenantService.get("f132a5e3-f1ae-478b-999f-ddaf68e2b7ab");

        // The update run creates the close-out invoices that the loop below reads back for each
        // user of the tenant.
        accountStatementUpdate.process(tenant.getParam());

        List<User> users = tenant.getUsers();

        for (User user : users) {

            Invoice closeOutInvoice = billingAdminService.getCloseOutInvoice(user);

            // Only users 27 and 26 are checked; other users pass through the loop untested. For
            // user 27, product items of 1.0, 2.0 and 3.0 sum to a raw amount and subtotal of 6.0.
            // A tax item of 0.6 (10% of 6.0) brings the amount and the amount due to 6.6. Eight
            // items are expected in all, so any items beyond these four are counted but their
            // values are not checked.
            if (user.getId().equals(27L)) {
                // verify Invoice Amount
                Assert.assertEquals(6.6, closeOutInvoice.getAmount().doubleValue());
                Assert.assertEquals(6.6, closeOutInvoice.getAmountDue().doubleValue());
                Assert.assertEquals(6.0, closeOutInvoice.getRawAmount().doubleValue());
                Assert.assertEquals(6.0, closeOutInvoice.getSubTotal().doubleValue());
                Assert.assertEquals(8, closeOutInvoice.getInvoiceItems().size());
                // verify invoice items Amount
                for (InvoiceItem invoiceItem : closeOutInvoice.getInvoiceItems()) {
                    // Product items are matched by entity equality against products loaded by id.
                    // Items with no product are checked only when their charge type is TAX.
                    if (invoiceItem.getProduct() != null && invoiceItem.getProduct().equals(productDAO.find(18L))) {
                        Assert.assertEquals(1.0, invoiceItem.getAmount().doubleValue());
                    }
                    if (invoiceItem.getProduct() != null && invoiceItem.getProduct().equals(productDAO.find(19L))) {
                        Assert.assertEquals(2.0, invoiceItem.getAmount().doubleValue());
                    }
                    if (invoiceItem.getProduct() != null && invoiceItem.getProduct().equals(productDAO.find(20L))) {
                        Assert.assertEquals(3.0, invoiceItem.getAmount().doubleValue());
                    }
                    if (invoiceItem.getProduct() == null
                            && invoiceItem.getChargeType().equals(InvoiceItem.ChargeType.TAX)) {
                        Assert.assertEquals(0.6, invoiceItem.getAmount().doubleValue());
                    }
                }
            }
            // User 26 uses the same 10% rate: 4.0 + 5.0 + 6.0 = 15.0 subtotal, plus 1.5 tax, gives
            // 16.5.
            if (user.getId().equals(26L)) {
                // verify Invoice Amount
                Assert.assertEquals(16.5, closeOutInvoice.getAmount().doubleValue());
                Assert.assertEquals(16.5, closeOutInvoice.getAmountDue().doubleValue());
                Assert.assertEquals(15.0, closeOutInvoice.getRawAmount().doubleValue());
                Assert.assertEquals(15.0, closeOutInvoice.getSubTotal().doubleValue());
                Assert.assertEquals(8, closeOutInvoice.getInvoiceItems().size());
                // verify invoice items Amount
                for (InvoiceItem invoiceItem : closeOutInvoice.getInvoiceItems()) {
                    if (invoiceItem.getProduct() != null && invoiceItem.getProduct().equals(productDAO.find(16L))) {
                        Assert.assertEquals(4.0, invoiceItem.getAmount().doubleValue());
                    }
                    if (invoiceItem.getProduct() != null && invoiceItem.getProduct().equals(productDAO.find(3L))) {
                        Assert.assertEquals(5.0, invoiceItem.getAmount().doubleValue());
                    }
                    if (invoiceItem.getProduct() != null && invoiceItem.getProduct().equals(productDAO.find(17L))) {
                        Assert.assertEquals(6.0, invoiceItem.getAmount().doubleValue());
                    }
                    if (invoiceItem.getProduct() == null
                            && invoiceItem.getChargeType().equals(InvoiceItem.ChargeType.TAX)) {
                        Assert.assertEquals(1.5, invoiceItem.getAmount().doubleValue());
                    }
                }
            }
        }
        // Exactly one provisional statement covers both users: utility charges 6.0 + 15.0 = 21.0,
        // taxes 0.6 + 1.5 = 2.1, and final charges 21.0 + 2.1 = 23.1.
        List<AccountStatement> accountStatements = billingAdminService.getAccountStatements(tenant, AccountStatement.State.PROVISIONAL, 0, 0, false, null, null);
        Assert.assertEquals(1, accountStatements.size());
        Assert.assertEquals(21.0, accountStatements.get(0).getUtilityCharges().doubleValue());
        Assert.assertEquals(2.1, accountStatements.get(0).getTaxes().doubleValue());
        Assert.assertEquals(23.1, accountStatements.get(0).getFinalCharges().doubleValue());
    }

    @Test
    public void testRenewalInvoicePosting1() {
        logger.debug("Executing testRenewalInvoicePosting1");

        Tenant tenant = tenantService.get("f132a5e3-f1ae-478b-999f-ddaf68e2b7ab");

        accountStatementUpdate.process(tenant.getParam());

        // After the run, the provisional statement is expected to hold exactly one renewal
        // invoice.
        AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        Set<Invoice> invoices = accountStatement.getRenewalInvoices();

        Assert.assertEquals(1, invoices.size());
    }

    @Test
    public void testRenewalInvoicePosting2() {
        logger.debug("Executing testRenewalInvoicePosting2");

        Tenant tenant = tenantService.get("f132a5e3-f1ae-478b-999f-ddaf68e2b7ab");

        Calendar calendar = Calendar.getInstance();

        // Month index 31 is past 11, and the lenient Calendar rolls it over into a later year,
        // which puts the mock clock far in the future before posting.
        calendar.set(2050, 31, 1);
        mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());

        AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        // The current provisional statement is posted before the update run. The provisional
        // statement fetched afterwards is expected to carry no renewal invoices.
        billingAdminService.postAccountStatement(accountStatement);

        accountStatementUpdate.process(tenant.getParam());

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        Set<Invoice> invoices = accountStatement.getRenewalInvoices();

        Assert.assertEquals(0, invoices.size());

    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Static, so it runs once after all tests and restores the database that init() changed.
        resetDbBack();
    }

    @Test
    public void testRenewalInvoicePosting() {
        logger.debug("Executing testRenewalInvoicePosting");

        Tenant tenant = tenantService.get("9175928b-0211-4c7b-9155-0244ca2e7256");
        Assert.assertNotNull(tenant);

        AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        Assert.assertNotNull(accountStatement);
        // The seed data fixes statement id 41009 and starting final charges of -1000. setScale(4)
        // is needed because BigDecimal.equals also compares scale, so -1000 would not equal
        // -1000.0000.
        Assert.assertEquals(new Long(41009L), accountStatement.getId());
        Assert.assertEquals(new BigDecimal(-1000).setScale(4), accountStatement.getFinalCharges());

        Assert.assertNotNull(accountStatement.getRenewalInvoices());
        Assert.assertEquals(1, accountStatement.getRenewalInvoices().size());

        Invoice invoice = billingAdminService.getInvoice(tenant, accountStatement.getUuid(), "99d03865-57c5-412b-93c3-25524c7bf08e");
        Assert.assertNotNull(invoice);
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        Assert.assertEquals(Invoice.Type.Renewal, invoice.getType());

        // This test passes the tenant uuid rather than getParam().
        accountStatementUpdate.process(tenant.getUuid());

        AccountStatement accountStatementAfter = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertNotNull(accountStatementAfter);
        // The run updates the same provisional statement rather than opening a new one.
        Assert.assertEquals(accountStatement, accountStatementAfter);

        Assert.assertNotNull(accountStatementAfter.getRenewalInvoices());
        // Final charges move from -1000 to -972.5, so the run adds 27.5. new BigDecimal(-972.5) is
        // exact because .5 is a binary fraction.
        Assert.assertEquals(new BigDecimal(-972.5).setScale(4), accountStatementAfter.getFinalCharges());

        invoice = billingAdminService.getInvoice(tenant, accountStatement.getUuid(), "99d03865-57c5-412b-93c3-25524c7bf08e");
        Assert.assertNotNull(invoice);
        // The renewal invoice is posted, and its type changes from Renewal to Subscription.
        Assert.assertEquals(Invoice.InvoiceState.Posted, invoice.getState());
        Assert.assertEquals(Invoice.Type.Subscription, invoice.getType());
    }

}
