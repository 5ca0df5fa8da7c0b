/*
 * Integration tests for the billing admin service, run against fixture tenants, users, statements
 * and subscriptions. The areas covered are service credits and their cancellation, payment
 * cancellation, provisional and renewal invoices, tenant and user initialization, statement
 * posting and reset, and billing period dates. Most tests load fixture rows through DAOs and
 * adjust them, sometimes writing private date fields by reflection. They then call one service
 * operation and read the rows back to assert stored amounts and states. Two tests swap the
 * service's configuration or invoice collaborator for EasyMock mocks by reflection, and after()
 * puts the autowired instances back once each test ends. The billing period tests change
 * configuration rows through updateConfiguration before calling the static billing utility.
 */
package service;

import com.vmops.internal.service.InvoiceService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.AccountType;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.ProductBundle;
import com.vmops.model.Revision;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ChannelService;
import com.vmops.service.ConfigurationService;
import com.vmops.service.ProductBundleService;
import com.vmops.service.UserService;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.service.billing.BillingService;
import com.vmops.service.exceptions.BillingAdminServiceException;
import com.vmops.service.exceptions.StatementAlreadyPostedException;
import com.vmops.service.exceptions.StatementAlreadyProvisionedException;
import com.vmops.service.exceptions.StatementCannotBePostedException;
import com.vmops.service.exceptions.UserAlreadyInitializedException;
import com.vmops.usage.model.BillingPeriodDates;
import com.vmops.utils.BillingUtils;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.test.annotation.ExpectedException;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Extends the shared test base, which supplies the members used here but not declared here:
 * tenantDAO, accountTypeDAO, tenantService, random, logger, getRootUser, asUser, unwrapProxy,
 * createTestTenant and createTestUserInTenant.
 */
public class BillingAdminServiceTest extends ServiceTestsBase {

    /**
     * The service under test. after() and two of the tests also write its private invoiceService
     * and appConfig fields by reflection.
     */
    @Autowired
    BillingAdminService billingAdminService;
    @Autowired
    AccountStatementDAO accountStatementDAO;
    @Autowired
    UserService userService;
    @Autowired
    ChannelService channelService;
    /**
     * Real configuration bean. It is kept so after() can write it back into the billing admin
     * service and the invoice service once a test has replaced it with a mock.
     */
    @Autowired
    private Configuration appConfig;
    @Autowired
    private SubscriptionService subscriptionService;
    @Autowired
    PaymentTransactionDAO paymentTransactionDAO;
    @Autowired
    ConfigurationService configurationService;
    @Autowired
    private ProductBundleService productBundleService;
    /**
     * Bean picked by the name billingService. testCreateProvisionalStatement lists statements
     * through it, and after() restores its invoiceService field.
     */
    @Resource(name = "billingService")
    BillingService service;
    /**
     * Real invoice service, held so after() can reinstall it into three services.
     * testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP also uses it as the target
     * for the mocked configuration.
     */
    @Autowired
    private InvoiceService autoWiredInvoiceService;

    /**
     * Expected exception texts. The null-parameter text is compared whole, with the exception
     * class name and ": " in front. The other two are located with indexOf > 0, which also
     * requires that the text not start the message.
     */
    protected static final String INVALID_INPUT_PARAMETER_NULL = "One or more input parameters is null";
    protected static final String INVALID_TENANT_STATE = "This operation is not allowed for tenants with this state";
    protected static final String INVALID_LEDGER_RECORD_TYPE = "This operation is not allowed for given sales record type";
    protected static final String INVALID_CREDIT_AMOUNT = "Credit Amount should be greater then 0";

    /**
     * Moves a statement's billing period around today and saves it, returning the saved instance.
     * The start is placed daysBeforeToday days back at midnight, and the end daysAfterToday days
     * ahead at 23:59:59 and 59 ms. Example: run on the 20th of a 31-day month with 15 and 13, the
     * period runs from the 5th at 00:00 to the 2nd of next month, so today lies inside it.
     */
    private AccountStatement modifyAccountStatmentDates(AccountStatement accountStatement, int daysBeforeToday, int daysAfterToday) {
        Calendar cal = Calendar.getInstance();
        // The count is negated so that a positive daysBeforeToday moves the start into the past. A
        // negative count would push the start after today.
        cal.add(Calendar.DATE, daysBeforeToday * -1);
        // Clearing the time fields makes the period begin at the first instant of that day,
        // whatever time the test runs.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Field startField;
        try {
            // The dates are written straight into the private fields by reflection, and
            // setAccessible lets the write pass Java access checks.
            startField = AccountStatement.class.getDeclaredField("billingPeriodStartDate");
            startField.setAccessible(true);
            startField.set(accountStatement, cal.getTime());

            // A fresh Calendar is taken so the end is counted forward from now, not from the start
            // date that was already shifted back.
            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, daysAfterToday);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 59);
            Field endField = AccountStatement.class.getDeclaredField("billingPeriodEndDate");
            endField.setAccessible(true);
            endField.set(accountStatement, cal.getTime());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return accountStatementDAO.save(accountStatement);
    }

    /**
     * Runs after each test. It writes the autowired invoice service back into the billing admin,
     * billing and subscription services, and the real configuration into the invoice service and
     * the billing admin service. Without this, tests that run later against the same Spring beans
     * would still reach the replayed mocks installed by testResetAccountStatement or
     * testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP.
     */
    @After
    public void after() throws Exception{
        ReflectionTestUtils.setField(unwrapProxy(billingAdminService), "invoiceService", autoWiredInvoiceService);
        ReflectionTestUtils.setField(unwrapProxy(service), "invoiceService", autoWiredInvoiceService);
        ReflectionTestUtils.setField(unwrapProxy(autoWiredInvoiceService), "config", appConfig);
        ReflectionTestUtils.setField(unwrapProxy(subscriptionService), "invoiceService", autoWiredInvoiceService);
        ReflectionTestUtils.setField(unwrapProxy(billingAdminService), "appConfig", appConfig);
    }

    /**
     * Sets the tenant's first provisional statement to final charges -100 with every other amount
     * zero, and moves its period to cover today. It then adds service credits of 100 and 150.
     * Expected totals: credits 0 + 100 + 150 = 250, and final charges -100 - 100 - 150 = -350.
     * These are checked both on the returned record's statement and on a fresh DAO read.
     */
    @Test
    public void testaddCredit () {
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de087");
        Tenant tenant = user.getTenant(); 
        List<AccountStatement> as = accountStatementDAO.getAccountStatements(
                tenant,AccountStatement.State.PROVISIONAL, 
                null, null, null, null, null);
        // Takes the first provisional statement. The test depends on the fixture user's tenant
        // having at least one, since get(0) throws on an empty list.
        AccountStatement accountStatement = as.get(0);        
        accountStatement.setFinalCharges(new BigDecimal(-100));
        accountStatement.setCredits(new BigDecimal(0));
        accountStatement.setRenewalCharges(new BigDecimal (0));
        accountStatement.setSubscriptionCharges(new BigDecimal(0));
        accountStatement.setUtilityCharges(new BigDecimal(0));
        accountStatement.setTaxes(new BigDecimal(0));
        accountStatement.setDiscounts(new BigDecimal(0));
        accountStatement.setBalanceForwardAmount(new BigDecimal(0));
        // The amounts are saved first; modifyAccountStatmentDates then saves the same statement
        // again with the new dates.
        accountStatementDAO.save(accountStatement);      
        modifyAccountStatmentDates(accountStatement, 15, 13);      
        billingAdminService.addPaymentOrCredit(tenant, new BigDecimal(100), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);
        // Only the second record is kept, because its statement has to reflect both credits.
        SalesLedgerRecord slr2 = billingAdminService.addPaymentOrCredit(tenant, new BigDecimal(150), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);

        AccountStatement statement1 = slr2.getAccountStatement();
        AccountStatement retStatement = accountStatementDAO.find(statement1.getId());
        // The statement reached through the ledger record must equal the one found again by id.
        Assert.assertEquals(retStatement, statement1);
        Assert.assertEquals(new Double(250), new Double (retStatement.getCredits().doubleValue()));
        Assert.assertEquals(new Double (-350),new Double(retStatement.getFinalCharges().doubleValue()));  

        List<AccountStatement> as1 =  accountStatementDAO.getAccountStatements(
                tenant, AccountStatement.State.PROVISIONAL, 
                null, null, null, null, null);
        // The statement list is queried again to see the stored ledger records. Their order does
        // not matter, because checkCreditModel chooses its expectation from each record's
        // transaction amount.
        List<SalesLedgerRecord> creditRecordList = as1.get(0).getSalesLedgerRecords();
        Assert.assertEquals(2, creditRecordList.size());
        SalesLedgerRecord credit1 = creditRecordList.get(0);
        SalesLedgerRecord credit2 = creditRecordList.get(1);
        checkCreditModel(credit1);
        checkCreditModel(credit2);
    }

    /**
     * Checks that the record is a service credit, then picks the expected balance by transaction
     * amount. The 100 credit must show -100 and the 150 credit -250, the negated running credit
     * total (100, then 100 + 150). Any other amount gets only the type check. Values are compared
     * through doubleValue, so scale differences such as -100 against -100.0000 do not fail.
     */
    private void checkCreditModel (SalesLedgerRecord credit) {
        Assert.assertEquals(SalesLedgerRecord.Type.SERVICE_CREDIT, credit.getType());
        if (credit.getTransactionAmount().doubleValue() == 100) {
            Assert.assertEquals(new Double(-100), new Double (credit.getBalanceAmount().doubleValue()));
        }
        else if (credit.getTransactionAmount().doubleValue() == 150) {
            Assert.assertEquals(new Double(-250), new Double (credit.getBalanceAmount().doubleValue()));
        }
    }

    /**
     * Saves a completed charge payment of 100 for the root tenant, then cancels it by id. The
     * returned ledger record's statement must show final charges 100 and credits 150. These totals
     * also depend on the root tenant's fixture statement, not just on this payment.
     */
    @Test
    public void testcancelPayment() {
        Tenant rootTenant = getRootUser().getTenant(); 

        PaymentTransaction payment = new PaymentTransaction();
        payment.setTenant(rootTenant);
        payment.setAmount(new BigDecimal(100));
        payment.setState(PaymentTransaction.State.COMPLETED);
        payment.setTransactionId("testTransID001");
        payment.setTransactionTime(new Date());
        payment.setType(PaymentTransaction.Type.CHARGE);

        // The saved instance replaces the local one so that getId() returns the stored id.
        payment = paymentTransactionDAO.save(payment);

        // Concatenating with an empty string turns the Long id into the String form that
        // cancelPayment takes.
        SalesLedgerRecord debitslr = billingAdminService.cancelPayment(rootTenant, 
                ""+payment.getId());

        Assert.assertEquals(new Double (100), new Double(debitslr.getAccountStatement().getFinalCharges().doubleValue()));
        Assert.assertEquals(new Double (150), new Double(debitslr.getAccountStatement().getCredits().doubleValue()));
    }

    /**
     * Makes three invalid calls, each expected to throw BillingAdminServiceException: a null
     * tenant, an amount of -10, and the ledger record type AUTO. The error flag is reset before
     * each call and asserted afterwards, so a call that returns normally fails the test instead of
     * slipping through.
     */
    @Test
    public void testAddCreditInvalidParameters() {

        boolean error = false;
        try {
            // Null tenant. This message is the only one compared in full, including the class name
            // prefix.
            billingAdminService.addPaymentOrCredit(null, new BigDecimal(100), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);
        }catch (BillingAdminServiceException e) {
            error = true;
            Assert.assertEquals(BillingAdminServiceException.class.getName()+": "+INVALID_INPUT_PARAMETER_NULL,e.getMessage());
        }
        Assert.assertEquals(true, error);
        error = false;
        try {            
            Tenant rootTenant = getRootUser().getTenant();       
            // A negative amount must be refused with the credit amount message.
            billingAdminService.addPaymentOrCredit(rootTenant, new BigDecimal(-10), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);
        }catch (BillingAdminServiceException e) {
            error = true;
            Assert.assertTrue(e.getMessage().indexOf(INVALID_CREDIT_AMOUNT)>0);
        }
        Assert.assertEquals(true, error);
        error = false;
        try {
            Tenant rootTenant = getRootUser().getTenant(); 
            // A valid amount with the AUTO record type must be refused with the ledger record type
            // message.
            billingAdminService.addPaymentOrCredit(rootTenant, new BigDecimal(10), SalesLedgerRecord.Type.AUTO,"Test Memo",null);
        }catch (BillingAdminServiceException e) {
            error = true;
            Assert.assertTrue(e.getMessage().indexOf(INVALID_LEDGER_RECORD_TYPE)>0);
        }
        Assert.assertEquals(true, error);
        error = false;

    }

    /**
     * Switches the security context to the owner of tenant 6. The test passes only if the call
     * ends in Spring Security's AccessDeniedException.
     */
    @Test(expected=AccessDeniedException.class)
    public void testAddCreditForNonFinanceAdmin()
    {
        Tenant testTenant = tenantDAO.find(6l);
        asUser(testTenant.getOwner());
        billingAdminService.addPaymentOrCredit(testTenant, new BigDecimal(100), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);
    }

    /**
     * Builds the same statement as testaddCredit, which reaches credits 250 and final charges
     * -350, then cancels the 150 credit and checks the new record and its statement.
     */
    @Test
    public void testCancelCredit() {

        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de087");
        Tenant tenant = user.getTenant(); 
        List<AccountStatement> as = accountStatementDAO.getAccountStatements(
                tenant,AccountStatement.State.PROVISIONAL, 
                null, null, null, null, null);
        AccountStatement accountStatement = as.get(0);        
        accountStatement.setFinalCharges(new BigDecimal(-100));
        accountStatement.setRenewalCharges(new BigDecimal(0));
        accountStatement.setCredits(new BigDecimal (0));
        accountStatement.setSubscriptionCharges(new BigDecimal(0));
        accountStatement.setUtilityCharges(new BigDecimal(0));
        accountStatement.setTaxes(new BigDecimal(0));
        accountStatement.setDiscounts(new BigDecimal(0));
        accountStatement.setBalanceForwardAmount(new BigDecimal(0));
        accountStatementDAO.save(accountStatement);
        modifyAccountStatmentDates(accountStatement, 15, 13);
        billingAdminService.addPaymentOrCredit(tenant, 
                new BigDecimal(100), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);
        SalesLedgerRecord slr2 = billingAdminService.addPaymentOrCredit(tenant, 
                new BigDecimal(150), SalesLedgerRecord.Type.SERVICE_CREDIT, "Test Memo",null);

        // cancelCredit returns a new ledger record, not the cancelled one. The next assertion ties
        // the two together.
        SalesLedgerRecord postedSLR = billingAdminService.cancelCredit(tenant, slr2, "testing memo");         



        // The cancelling record points back to slr2 through getCancellationReferenceId, and the
        // test compares the ids of the two records.
        Assert.assertEquals(slr2.getId(), postedSLR.getCancellationReferenceId().getId());     

        AccountStatement accountStatement1 = postedSLR.getAccountStatement();

        // Credits stay at 250. The reversed 150 shows up as a utility charge instead, and final
        // charges go from -350 back up to -200.
        Assert.assertEquals(new Double(250), new Double(accountStatement1.getCredits().doubleValue()));
        Assert.assertEquals(new Double(150), new Double(accountStatement1.getUtilityCharges().doubleValue()));
        Assert.assertEquals(new Double(-200), new Double (accountStatement1.getFinalCharges().doubleValue()));
    }

    /**
     * Adds a provisional subscription invoice for the user's tenant to the tenant's provisional
     * statement, sets its amount to 100 and posts it. The statement must hold exactly one invoice
     * both before and after posting. The locally held invoice must end with two items, although
     * this test adds none itself.
     */
    @Test 
    public void testInvoiceActions () {
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de087");
        AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        BigDecimal todaysSpend = new BigDecimal(100);

        Invoice invoice = new Invoice();
        invoice.setType(Invoice.Type.Subscription);
        invoice.setState(Invoice.InvoiceState.Provisional);
        // A random long is used as the handle, so each run uses a new one that is unlikely to
        // match an existing handle.
        invoice.setInvoiceHandle(Long.toString(random.nextLong()));
        invoice.setTenant(user.getTenant());
        invoice.setUser(user);
        invoice.setServiceStartDate(new Date());
        invoice.setServiceEndDate(new Date());
        invoice.setAccountStatement(accountStatement);
        billingAdminService.addProvisionalInvoice(invoice, accountStatement);

        // The statement is fetched again so the invoice set is read as the service now holds it.
        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        Set<Invoice> invoices = accountStatement.getInvoices();
        Assert.assertEquals(1, invoices.size());
        // The amount is set on the local invoice after it was added and before posting.
        invoice.setAmount(todaysSpend);

        // The invoice actually posted is the one taken from the statement's invoice set, not the
        // local variable.
        billingAdminService.postInvoice(user.getTenant(), 
                invoices.iterator().next(), accountStatement, new Date(), "test");    
        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        invoices = accountStatement.getInvoices();
        Assert.assertEquals(1, invoices.size());

        List<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        Assert.assertEquals(2, invoiceItems.size());

    }



    /**
     * Runs three renewal invoices of 10 each through add and post, with the tenant's discount at
     * zero. Renewal charges start at 50. After the first post, the single invoice is typed
     * Subscription. After a price change to 200 in the future revision, the second posted invoice
     * amounts to 11. After the revision date moves to now, the third amounts to 220. At the end no
     * renewal invoices remain and renewal charges are 50 again.
     */
    @Test
    public void testInvoiceRenewalPost () {
        User user = userService.get("13c1d293-9dbc-4408-abd6-2190e72de087");
        Tenant tenant = user.getTenant();

        // The discount is zeroed and saved so that no tenant discount percentage reduces the
        // amounts asserted below.
        tenant.getTenantExtraInformation().setDiscountPercent(BigDecimal.ZERO);
        tenantService.update(tenant);

        AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        // Renewal charges of 50 come from the fixture statement before any invoice is added here.
        Assert.assertEquals(50, accountStatement.getRenewalCharges().intValue());
        Subscription subscription = subscriptionService.get("e1e3353c-69d7-4eb3-aa74-f040b4240fd2");

        BigDecimal todaysSpend = new BigDecimal(10);

        Invoice invoice = new Invoice();
        invoice.setType(Invoice.Type.Renewal);
        invoice.setState(Invoice.InvoiceState.Provisional);
        invoice.setInvoiceHandle(Long.toString(random.nextLong()));
        invoice.setTenant(user.getTenant());
        invoice.setUser(user);
        invoice.setServiceStartDate(new Date());
        invoice.setServiceEndDate(new Date());
        invoice.setSubscription(subscription);
        invoice.setAccountStatement(accountStatement);
        List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();
        InvoiceItem invoiceItem = new InvoiceItem(invoice,
                todaysSpend, null, InvoiceItem.ChargeType.CHARGE,
                new Date(), new Date(),
                null, subscription, null, null, null);
        invoiceItems.add(invoiceItem);
        invoice.setInvoiceItems(invoiceItems);
        // The statement's renewal charges are raised by 10 in memory before addProvisionalInvoice
        // is called with that statement. The later rounds repeat this step.
        accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().add(todaysSpend));
        invoice = billingAdminService.addProvisionalInvoice(invoice, accountStatement);

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        Set<Invoice> invoices = accountStatement.getInvoices();
        Assert.assertEquals(1, invoices.size());

        invoice.setAmount(todaysSpend);

        billingAdminService.postInvoice(user.getTenant(), invoice, accountStatement, new Date(), "test");    

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        invoices = accountStatement.getInvoices();
        Assert.assertEquals(1, invoices.size());
        // Posting leaves a single invoice whose type reads Subscription, although it was created
        // as Renewal.
        Assert.assertEquals(Invoice.Type.Subscription, invoices.iterator().next().getType());

        // Increase price of current bundle first
        ProductBundle productBundle = productBundleService.getProductBundleById(2l);
        Revision futureRevision = channelService.getFutureRevision(user.getTenant().getSourceChannel());

        // Sets the price of bundle 2 to 200 in the future revision of the tenant's source channel
        // and currency. The second and third rounds are asserted against this change.
        productBundleService.updatePriceForBundle(productBundle, user.getTenant().getSourceChannel(), 
                user.getTenant().getCurrency(), new BigDecimal(200.00), futureRevision, true, true);        

        invoice = new Invoice();
        invoice.setType(Invoice.Type.Renewal);
        invoice.setState(Invoice.InvoiceState.Provisional);
        invoice.setInvoiceHandle(Long.toString(random.nextLong()));
        invoice.setTenant(user.getTenant());
        invoice.setUser(user);
        invoice.setServiceStartDate(new Date());
        invoice.setServiceEndDate(new Date());
        invoice.setSubscription(subscription);
        invoice.setAccountStatement(accountStatement);
        invoiceItems = new ArrayList<InvoiceItem>();
        invoiceItem = new InvoiceItem(invoice,
                todaysSpend, null, InvoiceItem.ChargeType.CHARGE,
                new Date(), new Date(),
                null, subscription, null, null, null);
        invoiceItems.add(invoiceItem);
        invoice.setInvoiceItems(invoiceItems);
        invoice.setAmount(todaysSpend);
        accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().add(todaysSpend));
        invoice = billingAdminService.addProvisionalInvoice(invoice, accountStatement);

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        invoices = accountStatement.getInvoices();
        // Two invoices now: the one posted in the first round plus this new provisional renewal.
        Assert.assertEquals(2, invoices.size());
        billingAdminService.postInvoice(user.getTenant(), invoice, accountStatement, new Date(), "test");

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        invoices = accountStatement.getInvoices();
        // Finds the just-posted invoice by id. intValue truncates, so any amount from 11 up to
        // just below 12 passes, and new BigDecimal(11.00).intValue() is simply 11.
        for(Invoice invoiceUpdated : invoices) {
            if(invoiceUpdated.getId().equals(invoice.getId()))
                Assert.assertEquals(new BigDecimal(11.00).intValue(), invoiceUpdated.getAmount().intValue());
        }

        // Increase revision date of run time env
        channelService.setRevisionDate(new Date(), user.getTenant().getSourceChannel());

        // Create another invoice
        invoice = new Invoice();
        invoice.setType(Invoice.Type.Renewal);
        invoice.setState(Invoice.InvoiceState.Provisional);
        invoice.setInvoiceHandle(Long.toString(random.nextLong()));
        invoice.setTenant(user.getTenant());
        invoice.setUser(user);
        invoice.setServiceStartDate(new Date());
        invoice.setServiceEndDate(new Date());
        invoice.setSubscription(subscription);
        invoice.setAccountStatement(accountStatement);
        invoiceItems = new ArrayList<InvoiceItem>();
        invoiceItem = new InvoiceItem(invoice,
                todaysSpend, null, InvoiceItem.ChargeType.CHARGE,
                new Date(), new Date(),
                null, subscription, null, null, null);
        invoiceItems.add(invoiceItem);
        invoice.setInvoiceItems(invoiceItems);
        invoice.setAmount(todaysSpend);
        accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().add(todaysSpend));
        invoice = billingAdminService.addProvisionalInvoice(invoice, accountStatement);

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        invoices = accountStatement.getInvoices();
        Assert.assertEquals(3, invoices.size());
        // Among the three invoices, getRenewalInvoices must return only the new provisional
        // renewal.
        invoices = accountStatement.getRenewalInvoices();
        Assert.assertEquals(1, invoices.size());
        billingAdminService.postInvoice(user.getTenant(), invoice, accountStatement, new Date(), "test");

        accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(user.getTenant());
        invoices = accountStatement.getInvoices();
        for(Invoice invoiceUpdated : invoices) {
            if(invoiceUpdated.getId().equals(invoice.getId()))
                Assert.assertEquals(new BigDecimal(220.00).intValue(), invoiceUpdated.getAmount().intValue());
        }


        // Renewal invoices should go away
        invoices = accountStatement.getRenewalInvoices();
        Assert.assertEquals(0, invoices.size());        
        Assert.assertEquals(50, accountStatement.getRenewalCharges().intValue());
    }     

    /**
     * Tenant 25 already has statements in the fixtures (testCreateProvisionalStatement counts
     * four), and initializing it is expected to throw StatementAlreadyProvisionedException.
     */
    @Test(expected=StatementAlreadyProvisionedException.class)
    public void testInitializeTenantException () throws StatementAlreadyProvisionedException {
        Tenant tenant = tenantDAO.find(25l);            
        billingAdminService.initialize(tenant);
    }

    /**
     * Initializes tenant 11 and expects exactly one provisional statement: no balance forward,
     * zero amounts and no ledger records. Its period must run from the tenant's creation date to
     * 28 days later, compared by date only. Example: a tenant created on 1 March gives a start of
     * 1 March and an end of 29 March.
     */
    @Test 
    public void testInitializeTenant() throws StatementAlreadyProvisionedException {
        Tenant tenant = tenantDAO.find(11l);
        billingAdminService.initialize(tenant);	

        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant, 
                AccountStatement.State.PROVISIONAL, null, null, null, null, null);
        Assert.assertNotNull(accountStatements);
        Assert.assertEquals(1, accountStatements.size());

        AccountStatement statement = accountStatements.get(0);
        Assert.assertNotNull(statement);
        Assert.assertNull(statement.getBalanceForward());
        // BigDecimal.equals compares scale as well as value. new BigDecimal(0) has scale 0, so a
        // stored 0.0000 would fail these asserts.
        Assert.assertEquals(new BigDecimal(0), statement.getBalanceForwardAmount());
        Assert.assertEquals(new BigDecimal(0), statement.getFinalCharges());
        Assert.assertEquals(new BigDecimal(0), statement.getSubscriptionCharges());
        Assert.assertEquals(new BigDecimal(0), statement.getRenewalCharges());        
        Assert.assertEquals(0, statement.getSalesLedgerRecords().size());

        Date bps = tenant.getCreatedAt();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bps);
        calendar.add(Calendar.DATE, 28);
        Date bpe = calendar.getTime();

        // The date-only comparator ignores time of day, so the creation time need not match the
        // time on the statement's dates.
        DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();

        Assert.assertTrue(dtc.compare(bps, statement.getBillingPeriodStartDate())==0);
        Assert.assertTrue(dtc.compare(bpe, statement.getBillingPeriodEndDate())==0);
    }


    /**
     * Statement 41001 is expected to be posted already, and posting it again must throw
     * StatementAlreadyPostedException.
     */
    @Test(expected=StatementAlreadyPostedException.class)
    public void testPostAccountStatementException () throws StatementAlreadyPostedException {    	
        AccountStatement accountStatement = accountStatementDAO.find(41001l);
        billingAdminService.postAccountStatement(accountStatement);
    }

    /**
     * Saves a new statement for tenant 10 whose period runs from 18 days ago to 10 days ahead.
     * Posting it while its end date is still ahead is expected to throw
     * StatementCannotBePostedException.
     */
    @Test(expected=StatementCannotBePostedException.class)
    public void testPostAccountStatementException2 () throws StatementAlreadyPostedException {

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.add(Calendar.DATE, -18);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.add(Calendar.DATE, 10);

        Tenant tenant = tenantDAO.find(10l);
        AccountStatement accountStatement = new AccountStatement(tenant, calendarStart.getTime(), calendarEnd.getTime());
        accountStatementDAO.save(accountStatement);
        // refresh rereads the saved row into this instance before it is posted.
        accountStatementDAO.refresh(accountStatement);

        billingAdminService.postAccountStatement(accountStatement);
    }

    /**
     * Scans the records for one whose invoice id equals invoiceId. Long.equals compares values,
     * whereas == on boxed Longs compares references and can be false for equal ids outside the
     * small cached range. Every record passed in needs a non-null invoice, since
     * getInvoice().getId() is called on each.
     */
    private boolean isInvoicePresentInSaleLedgerRecords(List<SalesLedgerRecord> salesLedgerRecords, Long invoiceId) {
        for(SalesLedgerRecord salesLedgerRecord : salesLedgerRecords) {
            if(salesLedgerRecord.getInvoice().getId().equals(invoiceId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the tenant that owns statement 41005, then posts 41005. The statement must be posted
     * with four ledger records, and invoice 41002 must not be among them. In
     * testPostAccountStatement, with no reset, 41002 is present.
     */
    @Test
    public void testPostAccountStatementAfterResetStatement () {
        AccountStatement accountStatement = accountStatementDAO.find(41005l);
        billingAdminService.resetStatement(accountStatement.getTenant());
        accountStatementDAO.refresh(accountStatement);

        // The statement is found again after the reset and refresh, so posting starts from its
        // stored state.
        accountStatement = accountStatementDAO.find(41005l);
        accountStatement = billingAdminService.postAccountStatement(accountStatement);
        accountStatementDAO.refresh(accountStatement);

        accountStatement = accountStatementDAO.find(accountStatement.getId());

        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());

        List<SalesLedgerRecord> salesLedgerRecords = accountStatement.getSalesLedgerRecords();
        Assert.assertNotNull(salesLedgerRecords);        
        Assert.assertEquals(4, salesLedgerRecords.size());
        Assert.assertFalse("Removed Invoice should not be present", isInvoicePresentInSaleLedgerRecords(salesLedgerRecords, 41002l));
    }

    /**
     * Moves statement 41005's period to run from 15 days back to 13 days ahead, then posts it.
     * Expected: state POSTED, final charges -200, subscription charges 100, renewal charges 0 and
     * credits 1000, all at scale 4 because equals checks scale. There must be four ledger records
     * including invoice 41002, and every INVOICE-type record's invoice must now be Posted.
     */
    @Test
    public void testPostAccountStatement () {

        AccountStatement accountStatement = accountStatementDAO.find(41005l);
        // The saved instance returned by the helper is used from here on.
        accountStatement = modifyAccountStatmentDates(accountStatement, 15, 13);

        Assert.assertEquals(new BigDecimal(0).setScale(4), accountStatement.getRenewalCharges());
        accountStatement = billingAdminService.postAccountStatement(accountStatement);
        accountStatement  = accountStatementDAO.find(accountStatement.getId());
        accountStatementDAO.refresh(accountStatement);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        Assert.assertEquals(new BigDecimal(-200).setScale(4), accountStatement.getFinalCharges());
        Assert.assertEquals(new BigDecimal(100).setScale(4), accountStatement.getSubscriptionCharges());
        Assert.assertEquals(new BigDecimal(0).setScale(4), accountStatement.getRenewalCharges());
        Assert.assertEquals(new BigDecimal(1000).setScale(4), accountStatement.getCredits());

        List<SalesLedgerRecord> salesLedgerRecords = accountStatement.getSalesLedgerRecords();
        Assert.assertNotNull(salesLedgerRecords);        
        Assert.assertEquals(4, salesLedgerRecords.size());
        Assert.assertTrue(isInvoicePresentInSaleLedgerRecords(salesLedgerRecords, 41002l));

        for(SalesLedgerRecord salesLedgerRecord : salesLedgerRecords) {
            if(SalesLedgerRecord.Type.INVOICE == salesLedgerRecord.getType()) {
                Assert.assertEquals(Invoice.InvoiceState.Posted, salesLedgerRecord.getInvoice().getState());                
            }
        }
    }

    /**
     * Posts statement 41004 while 41005, another provisional statement for the same tenant,
     * already exists. 41004 must end posted with final charges 50 and two records. 41005 must stay
     * provisional with a balance forward of 50, matching 41004's final charges. Its ledger grows
     * from 4 to 8 records: the four earlier ones voided and four replacements added.
     */
    @Test	
    public void testPostAccountStatementWithNewStatementAlreadyCreated () {

        AccountStatement accountStatement = accountStatementDAO.find(41004l);

        // Get listOfSLR for new Statement already created
        List<SalesLedgerRecord> oldListOfSLRForNewStatement = (accountStatementDAO.find(41005l)).getSalesLedgerRecords();
        Assert.assertEquals(4, oldListOfSLRForNewStatement.size());

        accountStatement = billingAdminService.postAccountStatement(accountStatement);
        accountStatement = accountStatementDAO.find(accountStatement.getId());
        accountStatementDAO.refresh(accountStatement);
        Assert.assertEquals(AccountStatement.State.POSTED, accountStatement.getState());
        Assert.assertEquals(new BigDecimal(50).setScale(4), accountStatement.getFinalCharges());
        Assert.assertEquals(new BigDecimal(100).setScale(4), accountStatement.getSubscriptionCharges());
        Assert.assertEquals(BigDecimal.ZERO.setScale(4), accountStatement.getRenewalCharges());
        Assert.assertEquals(new BigDecimal(50).setScale(4), accountStatement.getCredits());

        List<SalesLedgerRecord> salesLedgerRecords = accountStatement.getSalesLedgerRecords();
        Assert.assertNotNull(salesLedgerRecords);
        for(SalesLedgerRecord salesLedgerRecord : salesLedgerRecords) {
            // Prints the records to stderr for inspection only; no assertion depends on this
            // output.
            System.err.println("Before: " + salesLedgerRecord);
        }
        Assert.assertEquals(2, salesLedgerRecords.size());

        accountStatement = accountStatementDAO.find(41005l);
        System.err.println();
        salesLedgerRecords = accountStatement.getSalesLedgerRecords();
        Assert.assertNotNull(salesLedgerRecords);
        for(SalesLedgerRecord salesLedgerRecord : salesLedgerRecords) {
            System.err.println("After: " + salesLedgerRecord);
        }        
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());
        // Both sides are set to scale 4 before comparing. setScale without a rounding mode throws
        // ArithmeticException if a value has non-zero digits past the fourth decimal.
        Assert.assertEquals(new BigDecimal(100).setScale(4), accountStatement.getSubscriptionCharges().setScale(4));
        Assert.assertEquals(BigDecimal.ZERO.setScale(4), accountStatement.getRenewalCharges());
        Assert.assertEquals(new BigDecimal(50).setScale(4), accountStatement.getBalanceForwardAmount());
        Assert.assertEquals(new BigDecimal(-200).setScale(4), accountStatement.getFinalCharges());
        Assert.assertEquals(new BigDecimal(650).setScale(4), accountStatement.getUtilityCharges().setScale(4));

        salesLedgerRecords = accountStatement.getSalesLedgerRecords();
        Assert.assertNotNull(salesLedgerRecords);
        Assert.assertEquals("Expecting 4 voided SLRs and 4 new SLRs", 8, salesLedgerRecords.size());

        // Non-voided records only: 8 in total minus 4 voided leaves 4.
        salesLedgerRecords = accountStatement.getSalesLedgerNonVoidedRecords();
        Assert.assertNotNull(salesLedgerRecords);
        Assert.assertEquals("Expect 4 Non-voided SLRs", 4, salesLedgerRecords.size());

        // Verify old SLR's are voided.
        for(SalesLedgerRecord salesLedgerRecord : oldListOfSLRForNewStatement) {
            // Only the four fixture ids 41003 to 41006 are checked; any other record in the
            // captured list is skipped.
            if(salesLedgerRecord.getId().equals(41003l)
                    || salesLedgerRecord.getId().equals(41004l)
                    || salesLedgerRecord.getId().equals(41005l)
                    || salesLedgerRecord.getId().equals(41006l)) {
                Assert.assertTrue("Expecting old SLRs to be voided",salesLedgerRecord.isVoided());
            } else {
                continue;
            }
        }
    }

    /**
     * Creates a tenant of account type 3, initializes it, then creates and initializes a user. The
     * provisional statement must hold a spend summary for that user, tied to this statement, with
     * zero spend to month. The number of summaries must equal the number of tenant users.
     */
    @Test
    public void testInitializeUser () {
        AccountType accountType = accountTypeDAO.find(3l);
        Tenant tenant = createTestTenant(accountType);
        billingAdminService.initialize(tenant);

        User user = createTestUserInTenant(tenant);
        billingAdminService.initialize(user);

        AccountStatement statement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        UserSpendSummary uss = statement.getSpendSummaryByUser(user);

        Assert.assertNotNull(uss);
        Assert.assertEquals(statement, uss.getAccountStatement());
        Assert.assertEquals(user, uss.getUser());
        // BigDecimal.ZERO has scale 0, so the stored spend must be exactly zero at scale 0.
        Assert.assertEquals(BigDecimal.ZERO, uss.getSpendToMonth());

        List<User> users = tenant.getUsers();
        List<UserSpendSummary> userSpendSummaries = statement.getUserSpendSummary();
        Assert.assertNotNull(userSpendSummaries);
        Assert.assertEquals(users.size(), userSpendSummaries.size());

        // Counting matches, rather than just finding one, proves the user has exactly one summary
        // and no duplicate.
        int count = 0; 
        for (UserSpendSummary userSpendSummary : userSpendSummaries) {
            if (userSpendSummary.getUser().equals(user)){
                count++;
            }
        }
        Assert.assertEquals(1, count);
    }    

    /**
     * Same setup and checks as testInitializeUser, followed by a second initialize(user). Spring's
     * ExpectedException makes the test pass only if UserAlreadyInitializedException escapes, so
     * every earlier assertion must pass first.
     */
    @Test
    @ExpectedException(UserAlreadyInitializedException.class)
    public void testInitializeUserTwice () {

        AccountType accountType = accountTypeDAO.find(3l);
        Tenant tenant = createTestTenant(accountType);
        billingAdminService.initialize(tenant);

        User user = createTestUserInTenant(tenant);
        billingAdminService.initialize(user);


        AccountStatement statement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);

        UserSpendSummary uss = statement.getSpendSummaryByUser(user);

        Assert.assertNotNull(uss);
        Assert.assertEquals(statement, uss.getAccountStatement());
        Assert.assertEquals(user, uss.getUser());
        Assert.assertEquals(BigDecimal.ZERO, uss.getSpendToMonth());

        billingAdminService.initialize(user);
    }

    /**
     * For tenant 20, a cutoff of 12 Mar 2013 must return only statement 41002. For tenant 25, the
     * cutoff steps through 13, 15, 16, 17 and 31 Jan and 1 Feb 2013. Up to 15 Jan nothing is
     * returned; from 16 Jan statement 41004 appears; on 1 Feb both 41005 and 41004 come back, in
     * that order. So 41004 enters between 15 and 16 Jan, and 41005 between 31 Jan and 1 Feb.
     */
    @Test
    public void testGetProvisionalStatementsBefore () {
        Tenant tenant = tenantDAO.find(20l);
        // Dates are built at midnight UTC with Joda, so the cutoffs do not shift with the JVM's
        // time zone.
        List<AccountStatement> provisionalStatements = billingAdminService.getProvisionalStatementsBefore(new DateTime(2013, 3, 12, 0,0,0,0, DateTimeZone.UTC).toDate(), tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
        Assert.assertEquals("Expecting a provisional statement with id 41002 for tenant id 20", "41002", provisionalStatements.get(0).getId().toString());
        Assert.assertEquals("Expecting tenant: "+tenant.toString(), tenant, provisionalStatements.get(0).getTenant());

        tenant = tenantDAO.find(25l);
        Date d13Jan2013 = new DateTime(2013, 1, 13, 0,0,0,0, DateTimeZone.UTC).toDate();
        Date d15Jan2013 = new DateTime(2013, 1, 15, 0,0,0,0, DateTimeZone.UTC).toDate();
        Date d16Jan2013 = new DateTime(2013, 1, 16, 0,0,0,0, DateTimeZone.UTC).toDate();
        Date d17Jan2013 = new DateTime(2013, 1, 17, 0,0,0,0, DateTimeZone.UTC).toDate();
        Date d31Jan2013 = new DateTime(2013, 1, 31, 0,0,0,0, DateTimeZone.UTC).toDate();
        Date d1Feb2013 = new DateTime(2013, 2, 1, 0,0,0,0, DateTimeZone.UTC).toDate();

        provisionalStatements = billingAdminService.getProvisionalStatementsBefore(d13Jan2013, tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("There shouldnt be any provisional statement", 0, provisionalStatements.size());

        provisionalStatements = billingAdminService.getProvisionalStatementsBefore(d15Jan2013, tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("There shouldnt be any provisional statement", 0, provisionalStatements.size());

        provisionalStatements = billingAdminService.getProvisionalStatementsBefore(d16Jan2013, tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
        Assert.assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004", provisionalStatements.get(0).getId().toString());
        Assert.assertEquals("Expecting tenant: "+tenant.toString(), tenant, provisionalStatements.get(0).getTenant());

        provisionalStatements = billingAdminService.getProvisionalStatementsBefore(d17Jan2013, tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
        Assert.assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004", provisionalStatements.get(0).getId().toString());
        Assert.assertEquals("Expecting tenant: "+tenant.toString(), tenant, provisionalStatements.get(0).getTenant());

        provisionalStatements = billingAdminService.getProvisionalStatementsBefore(d31Jan2013, tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("Expecting exactly one provisional statement", 1, provisionalStatements.size());
        Assert.assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004", provisionalStatements.get(0).getId().toString());
        Assert.assertEquals("Expecting tenant: "+tenant.toString(), tenant, provisionalStatements.get(0).getTenant());

        provisionalStatements = billingAdminService.getProvisionalStatementsBefore(d1Feb2013, tenant); 
        Assert.assertNotNull("provisional statements can not be null", provisionalStatements);
        Assert.assertEquals("Expecting two provisional statements", 2, provisionalStatements.size());
        Assert.assertEquals("Expecting tenant: "+tenant.toString(), tenant, provisionalStatements.get(0).getTenant());
        Assert.assertEquals("Expecting a provisional statement with id 41005 for tenant id 25", "41005", provisionalStatements.get(0).getId().toString());
        Assert.assertEquals("Expecting a provisional statement with id 41004 for tenant id 25", "41004", provisionalStatements.get(1).getId().toString());
    }


    /**
     * Finds the configuration row whose key is the enum constant's name with every underscore
     * turned into a dot (x_y_z becomes x.y.z), sets the new string value and saves the row.
     */
    private void updateConfiguration(Configuration.Names names, String value) {
        com.vmops.model.Configuration conf = configurationService.locateConfigurationByName(names.toString().replace('_', '.'));
        conf.setValue(value);
        configurationService.update(conf);
    }
    
    /**
     * Period type "1" with config "28" for tenant 1 must give 30 Apr to 27 May 2012. That is 28
     * days counted inclusively: 30 Apr plus 1 to 27 May.
     */
    @Test 
    public void testGetFirstBillingPeriodWithFixedDaysModel() {
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "1");
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config, "28");
        Tenant tenant = tenantDAO.find(1l);            
        
        BillingPeriodDates bpDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);
        Calendar bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        Calendar bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.APRIL, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(30, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MAY, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));     
    }


    /**
     * Period type "2" with config "15" must give 15 Apr to 14 May 2012, ending the day before the
     * same day of the next month.
     */
    @Test 
    public void testGetFirstBillingPeriodWithFixedDateModel() {
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "2");
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config, "15");

        Tenant tenant = tenantDAO.find(1l);
        BillingPeriodDates bpDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);

        Calendar bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        Calendar bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.APRIL, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(15, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MAY, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(14, bpEndDate.get(Calendar.DAY_OF_MONTH));  

        // With config "30" the expected start is 28 Apr and the end 27 May, so a configured day of
        // 30 comes back as the 28th.
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "2");
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config, "30");

        bpDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.APRIL, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MAY, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Period type "3" for tenant 1 must give 28 Apr to 27 May 2012 from the fixture creation date.
     * Moving creation to 15 Feb 2012 gives 15 Feb to 14 Mar. Moving it to 29 Feb 2012 gives 28 Feb
     * to 27 Mar, so the leap day is expected to land on the 28th.
     */
    @Test 
    public void testGetFirstBillingPeriodWithAnniversaryDateModel() {
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "3");
        Tenant tenant = tenantDAO.find(1l);   

        BillingPeriodDates bpDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);

        Calendar bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        Calendar bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));        
        Assert.assertEquals(Calendar.APRIL, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MAY, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));

        Calendar cal = Calendar.getInstance();
        // Calendar.set(year, month, day) keeps the current time of day; only the date fields
        // matter to the assertions.
        cal.set(2012, Calendar.FEBRUARY, 15);
        tenant.setCreatedAt(new Date(cal.getTimeInMillis()));
        tenantDAO.merge(tenant);

        bpDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);        
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));        
        Assert.assertEquals(Calendar.FEBRUARY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(15, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(14, bpEndDate.get(Calendar.DAY_OF_MONTH));

        // The same Calendar is reused, so only the day changes from 15 to 29 February.
        cal.set(2012, Calendar.FEBRUARY, 29);
        tenant.setCreatedAt(new Date(cal.getTimeInMillis()));
        tenantDAO.merge(tenant);

        bpDates = BillingUtils.getFirstBillingPeriod(tenant, appConfig);            
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));        
        Assert.assertEquals(Calendar.FEBRUARY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));              
    }

    /**
     * Period type "1" with config "28" and statement 41003. The fixture period must give a next
     * period of 1 Mar to 28 Mar 2013. After the statement is set to 31 Jan to 27 Feb 2013, the
     * next period must be 28 Feb to 27 Mar 2013. It starts the day after the old end and spans 28
     * days (28 Feb plus 1 to 27 Mar).
     */
    @Test
    public void testGetNextBillingPeriodWithFixedDaysModel() 
    throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {

        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "1");
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config, "28");
        Tenant tenant = tenantDAO.find(1l);

        AccountStatement statement = accountStatementDAO.find(41003l);

        // The private date fields are opened by reflection so the statement's period can be set
        // directly in each step.
        Field billingPeriodStartDateField = statement.getClass().getDeclaredField("billingPeriodStartDate");
        billingPeriodStartDateField.setAccessible(true);
        Field billingPeriodEndDateField = statement.getClass().getDeclaredField("billingPeriodEndDate");
        billingPeriodEndDateField.setAccessible(true);
        Calendar cal = Calendar.getInstance();
        
        BillingPeriodDates bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);
        Calendar bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        Calendar bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(1, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpEndDate.get(Calendar.DAY_OF_MONTH));      

        cal.set(2013, Calendar.JANUARY, 31); 
        billingPeriodStartDateField.set(statement, new Date(cal.getTimeInMillis()));
        cal.set(2013, Calendar.FEBRUARY, 27);
        billingPeriodEndDateField.set(statement, new Date(cal.getTimeInMillis()));      
        // merge and flush write the changed dates to the database before the next calculation.
        accountStatementDAO.merge(statement);
        accountStatementDAO.flush();
        
        bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);        
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.FEBRUARY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));  
    }

    /**
     * Period type "2" with config "15": a statement of 15 Jan to 14 Feb 2013 must lead to 15 Feb
     * to 14 Mar. With config "31" and a statement of 28 Jan to 27 Feb, the next period must be 28
     * Feb to 27 Mar, with day 31 coming back as the 28th. Here the new dates stay in memory on the
     * instance passed to the utility.
     */
    @Test 
    public void testGetNextBillingPeriodWithFixedDateModel()
    throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {
    	
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "2");
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config, "15");
        Tenant tenant = tenantDAO.find(1l);            

        AccountStatement statement = accountStatementDAO.find(41003l);

        Field billingPeriodStartDateField = statement.getClass().getDeclaredField("billingPeriodStartDate");
        billingPeriodStartDateField.setAccessible(true);
        Field billingPeriodEndDateField = statement.getClass().getDeclaredField("billingPeriodEndDate");
        billingPeriodEndDateField.setAccessible(true);
        Calendar cal = Calendar.getInstance();
        cal.set(2013, Calendar.JANUARY, 15);
        billingPeriodStartDateField.set(statement, new Date(cal.getTimeInMillis()));    // Start Date 15-Jan-2013
        cal.set(2013, Calendar.FEBRUARY, 14);
        billingPeriodEndDateField.set(statement, new Date(cal.getTimeInMillis()));      // End Date 14-Feb-2013

        BillingPeriodDates bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);
        Calendar bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        Calendar bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.FEBRUARY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(15, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(14, bpEndDate.get(Calendar.DAY_OF_MONTH));          
        
        // The type is written again along with the new day-of-month config before the second
        // calculation.
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "2");
        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config, "31"); 
        
        cal.set(2013, Calendar.JANUARY, 28);
        billingPeriodStartDateField.set(statement, new Date(cal.getTimeInMillis()));
        cal.set(2013, Calendar.FEBRUARY, 27);
        billingPeriodEndDateField.set(statement, new Date(cal.getTimeInMillis()));      
        
        bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.FEBRUARY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2013, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));        
    }

    /**
     * Period type "3": a statement of 28 Apr to 27 May 2012 must lead to 28 May to 27 Jun. With
     * creation on 29 Feb 2012 and a statement of 28 Feb to 27 Mar, the next period must be 28 Mar
     * to 27 Apr, keeping the 28th. With creation and period start on 15 Jan 2012, the next period
     * must be 15 Feb to 14 Mar.
     */
    @Test 
    public void testGetNextBillingPeriodWithAnniversaryDateModel() 
    throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {

        updateConfiguration(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type, "3");
        Tenant tenant = tenantDAO.find(1l);            
        
        AccountStatement statement = accountStatementDAO.find(41003l);

        Field billingPeriodStartDateField = statement.getClass().getDeclaredField("billingPeriodStartDate");
        Field billingPeriodEndDateField = statement.getClass().getDeclaredField("billingPeriodEndDate");
        billingPeriodStartDateField.setAccessible(true);
        billingPeriodEndDateField.setAccessible(true);
        Calendar cal = Calendar.getInstance();
        cal.set(2012, Calendar.APRIL, 28);
        billingPeriodStartDateField.set(statement, new Date(cal.getTimeInMillis()));
        cal.set(2012, Calendar.MAY, 27);
        billingPeriodEndDateField.set(statement, new Date(cal.getTimeInMillis()));      

        BillingPeriodDates bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);
        Calendar bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        Calendar bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MAY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.JUNE, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));                        

        cal.set(2012, Calendar.FEBRUARY, 29);
        tenant.setCreatedAt(new Date(cal.getTimeInMillis()));
        // The tenant is saved with its new creation date, and the same tenant instance is passed
        // to the utility.
        tenantDAO.save(tenant);
        cal.set(2012, Calendar.FEBRUARY, 28);
        billingPeriodStartDateField.set(statement, new Date(cal.getTimeInMillis()));        
        cal.set(2012, Calendar.MARCH, 27);
        billingPeriodEndDateField.set(statement, new Date(cal.getTimeInMillis()));      

        bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(28, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.APRIL, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(27, bpEndDate.get(Calendar.DAY_OF_MONTH));    

        cal.set(2012, Calendar.JANUARY, 15);
        tenant.setCreatedAt(new Date(cal.getTimeInMillis()));
        tenantDAO.save(tenant);
        cal.set(2012, Calendar.JANUARY, 15);
        billingPeriodStartDateField.set(statement, new Date(cal.getTimeInMillis()));        
        cal.set(2012, Calendar.FEBRUARY, 14);
        billingPeriodEndDateField.set(statement, new Date(cal.getTimeInMillis()));      

        bpDates = BillingUtils.getNextBillingPeriodDates(tenant, statement, appConfig);
        bpStartDate = Calendar.getInstance();
        bpStartDate.setTime(bpDates.getBillingPeriodStartDate());
        bpEndDate = Calendar.getInstance();
        bpEndDate.setTime(bpDates.getBillingPeriodEndDate());

        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.FEBRUARY, bpStartDate.get(Calendar.MONTH));
        Assert.assertEquals(15, bpStartDate.get(Calendar.DAY_OF_MONTH));
        Assert.assertEquals(2012, bpEndDate.get(Calendar.YEAR));
        Assert.assertEquals(Calendar.MARCH, bpEndDate.get(Calendar.MONTH));
        Assert.assertEquals(14, bpEndDate.get(Calendar.DAY_OF_MONTH));    
    }   

    /**
     * A spend of 100 must yield a taxable amount of 10. setScale(0) without a rounding mode throws
     * ArithmeticException when the fraction is non-zero, so a result such as 10.5 raises an error
     * rather than failing the assertion.
     */
    @Test
    public void testGetTaxableAmount() {
        BigDecimal taxableAmount = billingAdminService.getTaxableAmount(new BigDecimal(100));
        taxableAmount = taxableAmount.setScale(0);
        Assert.assertEquals(new BigDecimal(10), taxableAmount);
    }

    /**
     * Tenant 25 starts with four statements, all provisional.
     * getOrCreateProvisionalAccountStatement must return a provisional statement, after which the
     * tenant has five. The first four in the returned order, sorted by billing period start, must
     * then be posted.
     */
    @Test
    public void testCreateProvisionalStatement() {

        Tenant tenant = tenantDAO.find(25l);

        List<AccountStatement> statements = service.getAccountStatements(tenant, 
                null, null, null, null, AccountStatement.OrderBy.BILLING_PERIOD_START_DATE, true);

        Assert.assertNotNull(statements);
        Assert.assertEquals(4, statements.size());

        for(AccountStatement statement : statements) {
            Assert.assertEquals(AccountStatement.State.PROVISIONAL, statement.getState());
        }

        AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertNotNull(accountStatement);
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, accountStatement.getState());

        statements = service.getAccountStatements(tenant, 
                null, null, null, null, AccountStatement.OrderBy.BILLING_PERIOD_START_DATE, true);

        Assert.assertNotNull(statements);
        Assert.assertEquals(5, statements.size());

        // Only indexes 0 to 3 are checked here. The provisional state of the returned statement
        // was asserted above.
        for(int i=0; i<4; i++) {
            Assert.assertEquals(AccountStatement.State.POSTED, statements.get(i).getState());
        }
    }
    
    /**
     * A mocked configuration is injected into the billing admin and invoice services. Tenant 1731
     * begins with one provisional statement, 1731. Getting the provisional statement must post it
     * and create a new one holding one provisional invoice for the subscription, whose amount
     * equals the new statement's renewal charges. The subscription's next renewal date must be the
     * new period's end, set to its latest time of day, plus three days.
     */
    @Test
    public void testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP() throws Exception {
        logger.debug("Started Executing testGenerateRenewalInvoicesMissedHistoryAndToBeGenerateCurrentBP");
        Configuration configuration = EasyMock.createMock(Configuration.class);
        
        // The period type key answers 1 up to seven times, the period config key answers 3 up to
        // four times, and the invoice handle sequence key answers its name up to four times. A
        // call past these counts throws from the mock. verify is not called on this mock.
        EasyMock.expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_type)).andReturn(1).times(7);
        EasyMock.expect(configuration.getIntValue(Configuration.Names.com_citrix_cpbm_portal_billing_billingPeriod_config)).andReturn(3).times(4);
        EasyMock.expect(configuration.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence)).andReturn("invoice_handle_sequence").times(4);
        
        // replay ends recording; the mock answers calls only after this and before it is injected
        // into the services.
        EasyMock.replay(configuration);
        // Writes the mock into the services' private fields. after() writes the real configuration
        // back once the test ends.
        ReflectionTestUtils.setField(unwrapProxy(billingAdminService), "appConfig", configuration);
        ReflectionTestUtils.setField(unwrapProxy(autoWiredInvoiceService), "config", configuration);
        
        //Initial set-up: only one statement
        Tenant tenant = tenantDAO.find("1731");
        // Lists the tenant's statements with 1 and 10 as the paging arguments, which is enough to
        // return every statement here.
        List<AccountStatement> existingStatements = billingAdminService.getAccountStatements(tenant, null, 1, 10, null, null, null);
        Assert.assertNotNull(existingStatements);
        Assert.assertEquals(1, existingStatements.size());        
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, existingStatements.get(0).getState());
        Assert.assertEquals(new Long(1731), existingStatements.get(0).getId());
        
        AccountStatement provisionalAccountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        //First statement is posted and a new provisional statement is created
        Assert.assertNotSame(existingStatements.get(0), provisionalAccountStatement);
        
        Set<Invoice> invoices = provisionalAccountStatement.getInvoices();
        Subscription subscription = subscriptionService.get("9B4216AE-17D5-432A-AADA-C1C9EA7112A0");
        // Prints the renewal date to stdout for inspection only.
        System.out.println("YYYYYYYYYYYYY :" + subscription.getNextRenewalDate());
        Assert.assertNotNull(invoices);
        Assert.assertEquals(1, invoices.size());
        
        Invoice invoice = invoices.iterator().next();
        Assert.assertNotNull(invoice);
        Assert.assertEquals(subscription, invoice.getSubscription());
        Assert.assertEquals(provisionalAccountStatement, invoice.getAccountStatement());
        Assert.assertEquals(Invoice.InvoiceState.Provisional, invoice.getState());
        Assert.assertEquals(provisionalAccountStatement.getRenewalCharges(), invoice.getAmount());
        
        // The expected renewal date: the new period's end moved to its latest time of day by
        // DateUtils, then three days later.
        Date date = DateUtils.setMaxTime(provisionalAccountStatement.getBillingPeriodEndDate());
        date = DateUtils.addDays(date, 3);
        Assert.assertEquals(date, subscription.getNextRenewalDate());
        
        existingStatements = billingAdminService.getAccountStatements(tenant, null, 1, 10, null, null, null);
        Assert.assertNotNull(existingStatements);
        Assert.assertEquals(2, existingStatements.size());
        // In the new listing, index 0 is the new provisional statement and index 1 is statement
        // 1731, now posted.
        Assert.assertEquals(AccountStatement.State.POSTED, existingStatements.get(1).getState());
        Assert.assertEquals(new Long(1731), existingStatements.get(1).getId());
        Assert.assertEquals(AccountStatement.State.PROVISIONAL, existingStatements.get(0).getState());
        Assert.assertEquals(provisionalAccountStatement, existingStatements.get(0));
    }

    /**
     * Gives statement 17290 charges of 20 in four categories and a period from 15 days back to 15
     * days ahead, then saves it. A mocked invoice service expects one subscription invoice request
     * per tenant subscription. After resetStatement the four charges must be zero. Each user must
     * have one spend summary with exactly one daily entry, an entry for today, and spend to month
     * of 0.00.
     */
    @Test
    public void testResetAccountStatement() throws Exception {

        Tenant tenant = tenantDAO.find(1729l);
        AccountStatement statement = accountStatementDAO.find(17290l);
        statement.setRenewalCharges(new BigDecimal(20l));
        statement.setSubscriptionCharges(new BigDecimal(20l));
        statement.setUtilityCharges(new BigDecimal(20l));
        statement.setDiscounts(new BigDecimal(20l));
        modifyAccountStatmentDates(statement, 15, 15);
        // Both loops print invoice id, state and removed flag to stderr for inspection; nothing is
        // asserted on them.
        for(Invoice invoice : statement.getInvoices()) {
            System.err.println(invoice.getId()+": "+invoice.getState()+"  "+invoice.getRemoved());
        }

        System.err.println();
        for(Invoice invoice : statement.getRenewalInvoices()) {
            System.err.println(invoice.getId()+": "+invoice.getState()+"  "+invoice.getRemoved());
        }

        Set<Invoice> beforeReset = new HashSet<Invoice>();
        for(Invoice inv :statement.getInvoices()){
            // Null entries are skipped. Every remaining invoice must not be marked removed, and at
            // least one must exist before the reset.
            if (inv != null) {
                Assert.assertNull("Invoice cannot be removed", inv.getRemoved());
                beforeReset.add(inv);
            }
        }

        Assert.assertTrue("Number of invoices before reset should be more than zero ",beforeReset.size()>0);

        // Create a mock invoice service with the mock invoice results
        InvoiceService invoiceService = EasyMock.createMock(InvoiceService.class);
        Map<Subscription, Invoice> newInovices = new HashMap<Subscription, Invoice>();
        int i=1;
        List<Subscription> subscriptions = subscriptionService.getSubscriptions(tenant);
        Assert.assertNotNull(subscriptions);
        Assert.assertTrue(subscriptions.size()>0);
        for (Subscription subscription: subscriptions) {
            // The post-increment names the first subscription's invoice Handle1, the next Handle2,
            // and so on.
            Invoice newInvoice = new Invoice(subscription.getTenant(), subscription.getUser(), statement, new Date(), statement.getBillingPeriodEndDate(), Invoice.Type.Subscription, "Handle"+i++);
            // Each expectation matches by equality on the subscription and statement arguments
            // and, by EasyMock's default, allows one call, returning the prepared invoice.
            EasyMock.expect(invoiceService.generateSubscriptionInvoice(subscription, statement)).andReturn(newInvoice);
            newInovices.put(subscription, newInvoice);
        }

        EasyMock.replay(invoiceService);

        // Inject the mock invoice service from above into the billingAdminService used by the test to return the predetermined invoices
        ReflectionTestUtils.setField(unwrapProxy(billingAdminService), "invoiceService", invoiceService);
        ReflectionTestUtils.setField(unwrapProxy(subscriptionService), "invoiceService", invoiceService);

        billingAdminService.resetStatement(tenant);

        statement = accountStatementDAO.find(17290l);
        // Comparing intValue ignores scale, so stored 0.0000 and 0 both pass.
        Assert.assertEquals(BigDecimal.ZERO.intValue(), statement.getRenewalCharges().intValue());
        Assert.assertEquals(BigDecimal.ZERO.intValue(), statement.getSubscriptionCharges().intValue());
        Assert.assertEquals(BigDecimal.ZERO.intValue(), statement.getUtilityCharges().intValue());
        Assert.assertEquals(BigDecimal.ZERO.intValue(), statement.getDiscounts().intValue());

        List<User> users = tenant.getUsers();
        List<UserSpendSummary> userSpendSummaries = statement.getUserSpendSummary();
        Assert.assertNotNull(userSpendSummaries);
        Assert.assertEquals(users.size(), userSpendSummaries.size());
        for (UserSpendSummary userSpendSummary : userSpendSummaries) {
            Assert.assertEquals(statement, userSpendSummary.getAccountStatement());
            Assert.assertEquals(1, userSpendSummary.getDailyUserSpend().size());
            Assert.assertNotNull(userSpendSummary.getUserSpend(new Date())); 
            // BigDecimal.equals checks scale, so the stored spend to month must be zero at scale
            // 2.
            Assert.assertEquals(BigDecimal.ZERO.setScale(2), userSpendSummary.getSpendToMonth());
        }

        // verify fails if any expected generateSubscriptionInvoice call was not made during the
        // reset.
        EasyMock.verify(invoiceService);
    }
    
}
