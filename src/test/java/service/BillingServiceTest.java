/*
 * Tests the billing service bean named billingService against a database in which tenant 20 owns
 * provisional statement 41002 and posted statements 41001 and 41000. Each test calls the service's
 * public methods (getOrCreateProvisionalAccountStatement, getAccountStatements,
 * addPaymentOrCredit, getInvoice, getInvoices) and then reads the results back through the
 * statement and payment-transaction DAOs. Private decision methods of BillingServiceImpl are found
 * by name with reflection and invoked through the proxy's InvocationHandler. Most payment tests
 * first call populateDB, which adds posted invoices of 100, then set the provisional statement's
 * credits and final charges and check how a payment is spread over due invoices and statements.
 * Several tests change shared rows, such as the default registration account type and the payment
 * transactions table.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.AccountType;
import com.vmops.model.Invoice;
import com.vmops.model.InvoiceItem;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.AccountStatement.State;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.model.billing.SalesLedgerRecord.Type;
import com.vmops.model.billing.UserSpendSummary;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.SequenceService;
import com.vmops.service.billing.BillingService;
import com.vmops.service.billing.BillingUtilityService;
import com.vmops.service.exceptions.BillingServiceException;
import com.vmops.service.impl.billing.BillingServiceImpl;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.hibernate.LockMode;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * tenantDAO, accountTypeDAO, tenantService, config, logger, mockDateTimeServiceSetter, unwrapProxy
 * and the tenant-creation helpers used below are not declared here, so they come from
 * ServiceTestsBase.
 */
public class BillingServiceTest extends ServiceTestsBase {

    /**
     * Used only to count ACTIVE subscriptions when checking renewal invoices on a newly created
     * provisional statement.
     */
    @Autowired
    private SubscriptionService subscriptionService;

    /**
     * Reads, saves, merges and refreshes statements directly, without the service, both to set up
     * state and to check what the service stored.
     */
    @Autowired
    private AccountStatementDAO accountStatementDAO;

    /**
     * Queries and deletes payment transactions so tests can count the ones a payment created and
     * remove them afterwards.
     */
    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    /**
     * Injected by bean name. The reflective tests call Proxy.getInvocationHandler on it, which
     * works only while the bean is a JDK dynamic proxy. One deposit test unwraps it to reach a
     * field of the implementation.
     */
    @Resource(name = "billingService")
    BillingService service;

    /**
     * Supplies the next invoice handle in addinvoice, from the sequence named in configuration.
     */
    @Autowired
    private SequenceService sequenceService;

    @Autowired
    private BillingUtilityService billingUtilityService; // NOPMD No need to change the Autowired name

    @Resource(name = "dataSource")
    private DataSource dataSource;

    /**
     * Gives access to the current Hibernate session so a test can reattach entities with lock and
     * LockMode.NONE.
     */
    @Resource(name = "sessionFactory")
    private SessionFactory sessionFactory; // NOPMD No need to change the Autowired name

    public BillingServiceTest() {
        super();
    }

    /**
     * Runs before every test. The field is typed BillingService, so instanceof is false only when
     * nothing was injected, which makes each test fail early on a null bean.
     */
    @Before
    public void setUp() {
        Assert.assertTrue("The autowired service is not an instance of com.vmops.service.billing.BillingService",
                service instanceof BillingService);
    }

    /**
     * Empty, so nothing is cleaned up between tests here; tests such as testMakePayment delete the
     * rows they create themselves.
     */
    @After
    public void tearDown() {
    }

    /**
     * Covers three paths of getOrCreateProvisionalAccountStatement: an existing provisional
     * statement for tenant 20, a new tenant with several provisional statements saved by hand, and
     * a tenant whose provisional statement has just been posted.
     */
    @Test
    public void testGetProvisionalStatement() {
        // test 1: predefined test tenant with account type = AIR, should return one provisional invoice
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        // Tenant 20 already has provisional statement 41002, so this call must find that statement
        // rather than create one.
        AccountStatement provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        assertNotNull("provisional statement can never be null", provisionalStatement);
        assertEquals("Expecting a provisional statement with id 41002 for tenant id 20", "41002", provisionalStatement
                .getId().toString());
        assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());

        // Test 2: create tenant with f/s account type
        tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());

        // create two provisional statements and ensure that service would refer first
        Date billingPeriodStartDate1 = DateUtils.addMonths(new Date(), -1);
        // Start dates one and two months back. The second statement ends where the first begins,
        // so the two periods follow each other without a gap.
        Date billingPeriodStartDate2 = DateUtils.addMonths(new Date(), -2);
        // Saved through the DAO, so both statements are PROVISIONAL without the service creating
        // them. The first one ends tomorrow and so covers today.
        accountStatementDAO.save(new AccountStatement(tenant, billingPeriodStartDate1, DateUtils.addOneDay(new Date())));
        accountStatementDAO.save(new AccountStatement(tenant, billingPeriodStartDate2, billingPeriodStartDate1));

        // Null state-independent filters and paging count every provisional statement of the
        // tenant; two are expected right after the two saves.
        assertEquals("Two provisional statements are expected", 2, accountStatementDAO.getAccountStatements(tenant,
                State.PROVISIONAL, null, null, null, null, null).size());

        provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        assertNotNull("provisional statement can never be null", provisionalStatement);
        // Of the two provisional statements, the one starting one month back is expected: the
        // later start, whose period also runs through today.
        assertEquals(provisionalStatement.getBillingPeriodStartDate(), billingPeriodStartDate1);
        assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());

        // create a third provisional account statement
        Date billingPeriodStartDate3 = DateUtils.addMonths(new Date(), -3);
        // A third, older statement ending at the second one's start. Adding it must not change
        // which statement the service returns.
        accountStatementDAO.save(new AccountStatement(tenant, billingPeriodStartDate3, billingPeriodStartDate2));

        assertEquals("three provisional statements are expected", 3, accountStatementDAO.getAccountStatements(tenant,
                State.PROVISIONAL, null, null, null, null, null).size());

        provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        assertNotNull("provisional statement can never be null", provisionalStatement);
        assertEquals(provisionalStatement.getBillingPeriodStartDate(), billingPeriodStartDate1);
        assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());

        // Test 3: provisional account statement is settled, so service shall generate new account statement
        tenant = tenantDAO.find(Long.valueOf(20));
        // Posting tenant 20's current provisional statement leaves the tenant without one, so the
        // next call has to create a new statement.
        AccountStatement accountStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        accountStatement.setState(State.POSTED);
        // The posted statement is given an amount to be settled equal to its balance forward
        // amount and is marked as having unpaid due invoices before it is saved.
        accountStatement.setAmountToBeSettled(accountStatement.getBalanceForwardAmount());
        accountStatement.setDueInvoicesPaid(false);
        accountStatementDAO.save(accountStatement);

        provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        assertNotNull("provisional statement can never be null", provisionalStatement);
        assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());
        // A freshly created statement starts with zero to settle and is neither settled nor marked
        // as having its due invoices paid.
        assertEquals(BigDecimal.ZERO, provisionalStatement.getAmountToBeSettled());
        assertEquals(Boolean.FALSE, provisionalStatement.isSettled());
        assertEquals(Boolean.FALSE, provisionalStatement.getDueInvoicesPaid());
        // The new statement's final charges are expected to equal the balance forward amount of
        // the statement just posted.
        assertEquals("Final amount in provisional statement should be same as balance fwd",
                accountStatement.getBalanceForwardAmount(), provisionalStatement.getFinalCharges());
        assertEquals("there should be no daily account spend", 0, provisionalStatement.getDailyAccountSpend().size());

        // One user spend summary per tenant user is expected, each with zero spend to month and no
        // daily entries.
        List<UserSpendSummary> userSpendSummaries = provisionalStatement.getUserSpendSummary();
        assertEquals("the numbers of users in tenant and user spend summaries should be same", tenant.getUsers().size(),
                userSpendSummaries.size());
        for (UserSpendSummary userSpendSummary : userSpendSummaries) {
            assertEquals("users spend to month should be 0", BigDecimal.ZERO, userSpendSummary.getSpendToMonth());
            assertEquals("there should be no daily user spend for each user", 0, userSpendSummary.getDailyUserSpend()
                    .size());
        }
    }

    /**
     * Checks the order and paging of getAccountStatements for tenant 20. Results come newest
     * first: 41002, 41001, 41000.
     */
    @Test
    public void testGetAccountStatement() {
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        // test 1: pageNum = 1 and pageSize = 1 - should get provisional account statement 41002 as one result
        List<AccountStatement> accountStatements = service.getAccountStatements(tenant, null, 1, 1, null, null, null);
        // Page 1 with page size 1 holds only statement 41002, the first in that order.
        assertEquals(1, accountStatements.size());
        assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));

        // test 2: pageNum = 1 and pageSize = 2 - should get provisional account statement 41002 and posted account
        // statement 41001 as two results
        accountStatements = service.getAccountStatements(tenant, null, 1, 2, null, null, null);
        // Page size 2 adds 41001 after 41002, so paging cuts the same ordered list.
        assertEquals(2, accountStatements.size());
        assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));
        assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41001))));

        // test 3: pageNum and pageSize are null - should get three account statements 41000,41001 and 41002
        accountStatements = service.getAccountStatements(tenant, null, null, null, null, null, null);
        // With null page number and size, all three statements come back in the same newest-first
        // order.
        assertEquals(3, accountStatements.size());
        assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));
        assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41001))));
        assertTrue(accountStatements.get(2).equals(accountStatementDAO.find(Long.valueOf(41000))));

        // test 4: try getting statements for a tenant having none - cpbm tenant
        accountStatements = service.getAccountStatements(tenantDAO.find(Long.valueOf(3)), null, null, null, null, null,
                null);
        // Tenant 3 has no statements, and an empty list rather than null is expected.
        assertEquals(0, accountStatements.size());

        // test 5: get posted statements
        accountStatements = service.getAccountStatements(tenantDAO.find(Long.valueOf(20)), State.POSTED, null, null,
                null, null, null);
        // The POSTED filter keeps the order and drops only the provisional statement, leaving
        // 41001 then 41000.
        assertEquals(2, accountStatements.size());
        assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41001))));
        assertTrue(accountStatements.get(1).equals(accountStatementDAO.find(Long.valueOf(41000))));

        // test 6: get provisional state statements
        accountStatements = service.getAccountStatements(tenantDAO.find(Long.valueOf(20)), State.PROVISIONAL, null,
                null, null, null, null);
        // Only 41002 is PROVISIONAL, so the state filter yields a single statement.
        assertEquals(1, accountStatements.size());
        assertTrue(accountStatements.get(0).equals(accountStatementDAO.find(Long.valueOf(41002))));
    }

    /**
     * Posts tenant 25's current provisional statement and checks the statement that replaces it,
     * including the invoices the service puts on it.
     */
    @Test
    public void testCreateProvisionalStatement() {
        Tenant tenant = tenantDAO.find(Long.valueOf(25));
        AccountStatement accountStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        // Same posting steps as the third case of testGetProvisionalStatement, so the next
        // getOrCreate call must build a new statement.
        accountStatement.setState(State.POSTED);
        accountStatement.setAmountToBeSettled(accountStatement.getBalanceForwardAmount());
        accountStatement.setDueInvoicesPaid(false);
        accountStatementDAO.save(accountStatement);

        // The checks below run against the provisional statement created after the one just posted.
        AccountStatement provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);
        assertNotNull("provisional statement can never be null", provisionalStatement);
        assertEquals("Expecting tenant: " + tenant.toString(), tenant, provisionalStatement.getTenant());
        assertEquals(Boolean.FALSE, provisionalStatement.isSettled());
        assertEquals(Boolean.FALSE, provisionalStatement.getDueInvoicesPaid());
        assertEquals("Final amount in provisional statement should be same as balance fwd",
                accountStatement.getBalanceForwardAmount(), provisionalStatement.getFinalCharges());
        assertEquals("there should be no daily account spend", 0, provisionalStatement.getDailyAccountSpend().size());

        List<UserSpendSummary> userSpendSummaries = provisionalStatement.getUserSpendSummary();
        assertEquals("the numbers of users in tenant and user spend summaries should be same", tenant.getUsers().size(),
                userSpendSummaries.size());
        for (UserSpendSummary userSpendSummary : userSpendSummaries) {
            assertEquals("users spend to month should be 0", BigDecimal.ZERO, userSpendSummary.getSpendToMonth());
            assertEquals("there should be no daily user spend for each user", 0, userSpendSummary.getDailyUserSpend()
                    .size());
        }

        // The invoices of the new statement are split by type with getInvoices. One CloseOut
        // invoice is expected per tenant user.
        Set<Invoice> invoicesSet = provisionalStatement.getInvoices();
        Set<Invoice> closeOutInvoices = getInvoices(invoicesSet, Invoice.Type.CloseOut);
        assertEquals("Number of Closeout invoices should be same as number of users", tenant.getUsers().size(),
                closeOutInvoices.size());

        // The renewal invoice count is printed to standard error before it is checked.
        Set<Invoice> renewalInvoices = getInvoices(invoicesSet, Invoice.Type.Renewal);
        System.err.println("renewalInvoices:" + renewalInvoices.size());
        // One Renewal invoice is expected per ACTIVE subscription of the tenant. The subscription
        // query filters only by tenant and state.
        assertEquals(subscriptionService.findAllSubscriptionsByState(tenant, null, null, null, 0, 0,
                Subscription.State.ACTIVE).size(), renewalInvoices.size());
    }

    /**
     * Runs in a READ_COMMITTED test transaction. It pays 20 AUTO against final charges of 200 and
     * checks the returned record, the single credit record and the 180 left in final charges.
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePayment() {
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        AccountStatement statement1 = service.getOrCreateProvisionalAccountStatement(tenant);
        // Final charges of 200 are the baseline for the check 200 − 20 = 180 below.
        statement1.setFinalCharges(new BigDecimal(200));
        statement1 = accountStatementDAO.merge(statement1);

        // AUTO is one of the types that the gateway test below expects to involve the payment
        // gateway, so the record should carry a payment transaction. The null last argument names
        // no particular invoice.
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(20), Type.AUTO, "testing payment",
                null);

        // verify SLR
        assertNotNull(record);
        // The returned record reports the paid amount, the AUTO type, an attached payment
        // transaction and the paying tenant.
        assertEquals(20, record.getTransactionAmount().longValue());
        assertEquals(Type.AUTO, record.getType());
        assertNotNull(record.getPaymentTransaction());
        assertEquals(tenant, record.getTenant());

        // verify corresponding credit record exists
        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        // The statement is refreshed before its credit records are read, so the check sees what
        // addPaymentOrCredit stored.
        accountStatementDAO.refresh(statement);
        List<SalesLedgerCreditRecord> creditSLRs = statement.getSalesLedgerCreditRecords();

        assertEquals(1, creditSLRs.size());
        // Each credit record adds its payment transaction to ptList, so the list's size equals the
        // number of credit records.
        List<PaymentTransaction> ptList = new ArrayList<PaymentTransaction>();
        for (SalesLedgerCreditRecord cslr : creditSLRs) {
            ptList.add(cslr.getPaymentTransaction());
        }
        assertNotNull(ptList);
        assertEquals(1, ptList.size());
        // The single credit record must hold the same payment transaction and the same uuid as the
        // returned record, which ties the returned record to this statement.
        assertEquals(record.getPaymentTransaction(), ptList.get(0));
        assertEquals(record.getUuid(), creditSLRs.get(0).getUuid());

        // verify final Charges amount for corresponding account statement gets adjusted in same transaction
        BigDecimal finalChargesAfterPayment = statement.getFinalCharges();
        // Final charges fall by the payment inside the same transaction: 200 − 20 = 180.
        assertEquals(180, finalChargesAfterPayment.longValue());

        // The payment transaction from this test is deleted so that it does not remain for later
        // tests.
        paymentTransactionDAO.delete(ptList.get(0));
    }

    /**
     * Looks up the private isPaymentGatewayCommunicationRequired and calls it with two amounts and
     * a record type. For a given pair of amounts, only the record type changes between calls.
     */
    @Test
    public void testIsPaymentGatewayCommunicationRequired() throws Throwable {
        // need to reflect private method
        Class<BillingServiceImpl> clazz = BillingServiceImpl.class;
        // getDeclaredMethods includes private methods. The first method with a matching name is
        // used; if no name matches, m stays null and setAccessible throws NullPointerException.
        Method[] ms = clazz.getDeclaredMethods();
        Method m = null;
        for (Method mt : ms) {
            if (mt.getName().equals("isPaymentGatewayCommunicationRequired")) {
                m = mt;
                break;
            }
        }
        // Without setAccessible(true), reflective calls to a private method throw
        // IllegalAccessException.
        m.setAccessible(true);

        // invoking main method to verify different scenarios
        boolean result = false;
        // Proxy.getInvocationHandler throws IllegalArgumentException unless service is a JDK
        // dynamic proxy. The test relies on the handler invoking the given Method on the object
        // behind the proxy.
        InvocationHandler ih = Proxy.getInvocationHandler(service);

        // verify only AUTO, MANUAL actually involve communication with Payment Gateway
        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(100.0), new BigDecimal(30.0),
                SalesLedgerRecord.Type.RECORD });
        assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(100.0), new BigDecimal(30.0),
                SalesLedgerRecord.Type.NOTIONAL });
        assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(100.0), new BigDecimal(30.0),
                SalesLedgerRecord.Type.SERVICE_CREDIT });
        assertFalse(result);

        // MANUAL gives true for the same amounts that gave false for the three types above.
        result = (Boolean) ih.invoke(service, m, new Object[] { new BigDecimal(100.0), new BigDecimal(30.0),
                SalesLedgerRecord.Type.MANUAL });
        assertTrue(result);

        // The AUTO results agree with the first amount plus the second being zero or more: 100 + 0
        // = 100 true, −100 + 10 = −90 false, −100 + 120 = 20 true, −100 + 100 = 0 true, 0 + 100
        // true.
        result = (Boolean) ih.invoke(service, m,
                new Object[] { new BigDecimal(100.0), new BigDecimal(0.0), SalesLedgerRecord.Type.AUTO });
        assertTrue(result);

        result = (Boolean) ih.invoke(service, m,
                new Object[] { new BigDecimal(-100.0), new BigDecimal(10.0), SalesLedgerRecord.Type.AUTO });
        assertFalse(result);

        result = (Boolean) ih.invoke(service, m,
                new Object[] { new BigDecimal(-100.0), new BigDecimal(120.0), SalesLedgerRecord.Type.AUTO });
        assertTrue(result);

        result = (Boolean) ih.invoke(service, m,
                new Object[] { new BigDecimal(-100.0), new BigDecimal(100.0), SalesLedgerRecord.Type.AUTO });
        assertTrue(result);

        result = (Boolean) ih.invoke(service, m,
                new Object[] { BigDecimal.ZERO, new BigDecimal(100.0), SalesLedgerRecord.Type.AUTO });
        assertTrue(result);

        // ADJUSTMENT gives false with −100 and 100, a pair for which AUTO gives true, so the type
        // decides the outcome here.
        result = (Boolean) ih.invoke(service, m,
                new Object[] { new BigDecimal(-100.0), new BigDecimal(100.0), SalesLedgerRecord.Type.ADJUSTMENT });
        assertFalse(result);
    }

    /**
     * Calls the private isSlrCreationRequired with a tenant, a record type, a flag and a payment
     * transaction. The cases cover the transaction's state, a missing transaction and the AUTO
     * type.
     */
    @Test
    public void testIsSlrCreationRequired() throws Throwable {
        // create test tenant
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        // need to reflect private method
        Class<BillingServiceImpl> clazz = BillingServiceImpl.class;
        Method[] ms = clazz.getDeclaredMethods();
        Method m = null;
        for (Method mt : ms) {
            if (mt.getName().equals("isSlrCreationRequired")) {
                m = mt;
                break;
            }
        }
        m.setAccessible(true);

        // invoking main method to verify different scenarios
        boolean result = false;
        InvocationHandler ih = Proxy.getInvocationHandler(service);

        // verify only SLR is created only when pmt transaction is provided and transaction is in COMPLETE state
        PaymentTransaction pt = new PaymentTransaction();
        pt.setState(PaymentTransaction.State.ERRORED);
        // With MANUAL and the flag true, an ERRORED transaction and a null transaction both give
        // false.
        result = (Boolean) ih.invoke(service, m, new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, new Boolean(true), pt });
        assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, new Boolean(true), null });
        assertFalse(result);

        pt.setState(PaymentTransaction.State.COMPLETED);
        // A COMPLETED transaction with MANUAL gives true whether the flag is true or false, while
        // AUTO with the flag false gives false for the same transaction.
        result = (Boolean) ih.invoke(service, m, new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, new Boolean(true), pt });
        assertTrue(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { tenant, SalesLedgerRecord.Type.MANUAL, new Boolean(false), pt });
        assertTrue(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { tenant, SalesLedgerRecord.Type.AUTO, new Boolean(false), pt });
        assertFalse(result);
    }

    /**
     * Calls the private isPayOffDueInvoiceRequired with a record type, a flag and a credit record
     * built on tenant 20's provisional statement.
     */
    @Test
    public void testIsPayOffDueInvoiceRequired() throws Throwable {
        // create test tenant and account statement
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        AccountStatement provisionalStatement = service.getOrCreateProvisionalAccountStatement(tenant);

        // need to reflect private method
        Class<BillingServiceImpl> clazz = BillingServiceImpl.class;
        Method[] ms = clazz.getDeclaredMethods();
        Method m = null;
        for (Method mt : ms) {
            if (mt.getName().equals("isPayOffDueInvoiceRequired")) {
                m = mt;
                break;
            }
        }
        m.setAccessible(true);

        // invoking main method to verify different scenarios
        boolean result = false;
        InvocationHandler ih = Proxy.getInvocationHandler(service);

        // verify only followingup SLR was not created already for provided slr
        SalesLedgerCreditRecord record = new SalesLedgerCreditRecord(new BigDecimal(100), provisionalStatement,
                SalesLedgerRecord.Type.SERVICE_CREDIT, "memo", null);

        // MANUAL with the flag true and a record gives true, and the same call repeated after the
        // null-record case still gives true.
        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.MANUAL, new Boolean(true),
                record });
        assertTrue(result);

        // A null record gives false even with MANUAL and the flag true.
        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.MANUAL, new Boolean(true), null });
        assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.MANUAL, new Boolean(true),
                record });
        assertTrue(result);

        // MANUAL with the flag false gives false, but AUTO with the flag false gives true. In the
        // asserted cases the flag changes the result only for MANUAL.
        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.MANUAL, new Boolean(false),
                record });
        assertFalse(result);

        result = (Boolean) ih.invoke(service, m, new Object[] { SalesLedgerRecord.Type.AUTO, new Boolean(false), record });
        assertTrue(result);
    }

    /**
     * This is a utility to run addPaymentOrCredit in a separate thread.
     */
    public class TestMakePaymentWithDelay implements Runnable {

        /**
         * An inner, non-static class, so run can use the enclosing test's service field. These
         * fields hold the arguments for one addPaymentOrCredit call.
         */
        Tenant          tenant;
        BigDecimal      amount;
        String          comment;
        Type            type;
        boolean         settleDueInvoices;

        public TestMakePaymentWithDelay(Tenant tenant, BigDecimal amount, Type type, String comment,
                boolean settleDueInvoices) {
            this.tenant = tenant;
            this.amount = amount;
            this.comment = comment;
            this.type = type;
            this.settleDueInvoices = settleDueInvoices;
        }

        /**
         * Runs on the thread that starts it, so the payment happens outside the test thread and
         * any transaction bound to that thread. The invoice id is always null.
         */
        public void run() {
            service.addPaymentOrCredit(tenant, amount, type, comment, null);
        }

    }

    /**
     * This unit test can be used to verify addPaymentOrCredit behavior when the payment runs in a separate thread.
     * 1) PMT is created in IN-PROGRESS state. 2) After sleeping for a while, PMT is in COMPLETED state.
     */
    @Test
    @Ignore
    public void testMakePaymentForLongerTime() {
        // Ignored by JUnit and so skipped in normal runs. It starts an AUTO payment of 20003 on
        // another thread and expects one transaction for tenant 20: IN_PROGRESS at first and
        // COMPLETED three seconds later.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        // create a separate thread to simulate background activity that checks long running transaction
        Runnable r = new TestMakePaymentWithDelay(tenant, new BigDecimal(20003), Type.AUTO,
                "testing payment for transitory state", false);

        // 1) PMT is created in IN-PROGRESS state.
        Thread t = new Thread(r, "My Thread");
        t.start();

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("tenant", tenant);

        // immediately look for PMT in IN-PROGRESS state
        List<PaymentTransaction> ptList = paymentTransactionDAO.findByQuery("from PaymentTransaction where tenant = :tenant", parameters, null);
        assertNotNull(ptList);
        assertEquals(1, ptList.size());
        PaymentTransaction pt = ptList.get(0);
        assertEquals(PaymentTransaction.State.IN_PROGRESS, pt.getState());

        // notifyAll must be called while holding the monitor of the object, here the current
        // thread; otherwise it throws IllegalMonitorStateException.
        synchronized (Thread.currentThread()) {
            Thread.currentThread().notifyAll();
        }
        try {
            // An interrupted sleep is ignored, and the second query then simply runs sooner.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }

        // 2) After sleeping for a while, PMT is in COMPLETED state.
        ptList = paymentTransactionDAO.findByQuery("from PaymentTransaction where tenant = :tenant", parameters, null);
        assertNotNull(ptList);
        assertEquals(1, ptList.size());
        pt = ptList.get(0);
        assertEquals(PaymentTransaction.State.COMPLETED, pt.getState());
    }

    /**
     * This unit test can be used to verify 'addPaymentOrCredit' behavior in case of PaymentType is RECORD. In case of
     * PaymentType RECORD only Payment SLR will be created and no PaymentTransaction will be created.
     */

    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForRecordPayment() {
        // Same setup as testMakePayment but with RECORD, a type the gateway test expects not to
        // involve the gateway. Final charges still fall 200 − 20 = 180.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        AccountStatement statement1 = service.getOrCreateProvisionalAccountStatement(tenant);
        statement1.setFinalCharges(new BigDecimal(200));
        statement1 = accountStatementDAO.merge(statement1);

        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(20), Type.RECORD,
                "testing payment", null);

        // verify SLR
        assertNotNull(record);
        assertEquals(20, record.getTransactionAmount().longValue());
        assertEquals(Type.RECORD, record.getType());
        // A RECORD payment gets no PaymentTransaction, either on the returned record or on its
        // credit record.
        assertNull(record.getPaymentTransaction());
        assertEquals(tenant, record.getTenant());

        // verify corresponding credit record exists
        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        accountStatementDAO.refresh(statement);
        List<SalesLedgerCreditRecord> creditSLRs = statement.getSalesLedgerCreditRecords();

        assertEquals(1, creditSLRs.size());
        List<PaymentTransaction> ptList = new ArrayList<PaymentTransaction>();
        for (SalesLedgerCreditRecord cslr : creditSLRs) {
            ptList.add(cslr.getPaymentTransaction());
        }

        // The loop adds one entry per credit record, so with the single record asserted above this
        // passes only when that entry is null.
        assertTrue(ptList == null || ptList.size() == 0 || ptList.get(0) == null);
        assertEquals(record.getUuid(), creditSLRs.get(0).getUuid());

        // verify final Charges amount for corresponding account statement gets adjusted in same transaction
        BigDecimal finalChargesAfterPayment = statement.getFinalCharges();
        assertEquals(180, finalChargesAfterPayment.longValue());
    }

    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testFailedPayment() throws InterruptedException {
        // All payment transactions are deleted first, so the count for tenant 20 below sees only
        // the one this payment creates.
        paymentTransactionDAO.deleteByQuery("delete from PaymentTransaction", null);
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        AccountStatement statement1 = service.getOrCreateProvisionalAccountStatement(tenant);
        statement1.setFinalCharges(new BigDecimal(200));
        statement1 = accountStatementDAO.merge(statement1);

        // A negative AUTO amount of −123 is expected to fail: no record is returned and no credit
        // record is added.
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(-123), Type.AUTO,
                "testing payment", null);

        // verify SLR
        assertNull(record);

        // verify no credit record exists
        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        accountStatementDAO.refresh(statement);
        List<SalesLedgerCreditRecord> creditSLRs = statement.getSalesLedgerCreditRecords();

        assertEquals(0, creditSLRs.size());
        List<PaymentTransaction> ptList = new ArrayList<PaymentTransaction>();
        // Transactions are filtered in memory by tenant id. equals(20L) compares with a boxed
        // Long, whereas equals(20) would box to Integer and never match.
        List<PaymentTransaction> ptListAll = paymentTransactionDAO.findAll(null);
        Iterator<PaymentTransaction> itr = ptListAll.iterator();
        while( itr.hasNext()){
            PaymentTransaction pmt = itr.next();
            if(pmt.getTenant().getId().equals(20L))
                ptList.add(pmt);
        }
        assertNotNull(ptList);
        // The failed attempt still leaves exactly one transaction, in ERRORED state and linked to
        // the tenant.
        assertEquals(1, ptList.size());
        PaymentTransaction pt = ptList.get(0);
        assertNotNull(pt);
        assertEquals(PaymentTransaction.State.ERRORED, pt.getState());
        assertEquals(tenant, pt.getTenant());

        // verify final Charges amount for corresponding account statement is unchanged
        BigDecimal finalChargesAfterPayment = statement.getFinalCharges();
        // Final charges stay at the 200 set above because no credit was applied.
        assertEquals(200, finalChargesAfterPayment.longValue());

        paymentTransactionDAO.delete(ptList.get(0));

    }

    /**
     * Returns a new set holding the invoices whose type matches the given type. Every invoice's
     * type is printed to standard error on the way; the input set is left unchanged, and an empty
     * input gives an empty set.
     */
    private Set<Invoice> getInvoices(Set<Invoice> invoicesSet, Invoice.Type type) {
        Set<Invoice> newInvoiceSet = new HashSet<Invoice>();
        Iterator<Invoice> itr = invoicesSet.iterator();
        while (itr.hasNext()) {
            Invoice invoice = itr.next();
            System.err.println(invoice.getType());
            if (invoice.getType() == type) {
                newInvoiceSet.add(invoice);
            }
        }
        return newInvoiceSet;
    }

    /**
     * This method can be used to verify 'addPaymentOrCredit' behaviour in case of account balance is more then the
     * payment made. 1) If Account Stmt has posted mode and invoices are in posted Mode. It will pay off this invoice
     * and mark it Amount due as ZERO. E.g. invoice amountDue = 100 and payment made is 100 then after payment made
     * AmountDue of the invoice mark as ZERO. update due amount for Account Stmt. with the invoice amount [sum of
     * amountDue of all invoices and settled amount]
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentAccountBalanceMoreThenPaymentMade() {
        // After populateDB, the provisional statement gets 700 in final charges and no credits,
        // then an AUTO payment of 410 is made. Expected: every invoice of 41000 has nothing due,
        // with 400 to settle and due invoices paid; 41001 has 290 to settle and stays unpaid; the
        // provisional statement has 700 − 410 = 290 in final charges and 410 in credits, and its
        // own invoice still has 100 due.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();

        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(700));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        provisionalAS = accountStatementDAO.merge(provisionalAS);
        // Lock with LockMode.NONE reattaches the statement and the tenant to the current Hibernate
        // session without taking a database lock.
        sessionFactory.getCurrentSession().lock(provisionalAS, LockMode.NONE);
        sessionFactory.getCurrentSession().lock(tenant, LockMode.NONE);
        service.addPaymentOrCredit(tenant, new BigDecimal(410), Type.AUTO, "testing payment", null);
        // Page 1 with size 14 covers both posted statements of tenant 20.
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);
        assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            // getId() is unboxed for the == comparison with the int literal.
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                    assertEquals(BigDecimal.ZERO, currInvoice.getAmountDue());
                }
                assertEquals(new BigDecimal(400), accStatement.getAmountToBeSettled());
                assertEquals(Boolean.TRUE, accStatement.getDueInvoicesPaid());
            }
            if (accStatement.getId() == 41001) {
                assertEquals(new BigDecimal(290), accStatement.getAmountToBeSettled());
                assertEquals(Boolean.FALSE, accStatement.getDueInvoicesPaid());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        // Only the payment reduces the provisional statement's final charges, and the payment is
        // booked there as credits.
        assertEquals(new BigDecimal(290), provAS.getFinalCharges());
        assertEquals(new BigDecimal(410), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        assertEquals(new BigDecimal(100), provisionalInvoice.getAmountDue());
    }

    /**
     * This method can be used to verify 'addPaymentOrCredit' behavior in case if 1) Payment is made for manual type.
     * 2) Account Stmt is in posted Mode. [Account Balance is net CR] 3) The invoices under account stmt. are in Posted
     * Mode 3) After payment is done it just deduct the payment * -1 from Account Balance. 4) Mark Account Stmt settled
     * if its Account Balance is < payment made. 5) update Account stmt based on Account Balnce. 6) If after make
     * payment Invoices under Account Stmt will be marked Amount Due ZERO.
     */

    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForTypeManual() {
        // Starts from final charges of −200, already a credit balance, and pays 410 MANUAL.
        // Expected: 41000 has all invoices at zero due and 300 to settle, with due invoices paid
        // but not settled; 41001 has 0 to settle with due invoices paid; the provisional statement
        // has −200 − 410 = −610 in final charges, 410 in credits and its invoice fully paid.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(-200));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);
        service.addPaymentOrCredit(tenant, new BigDecimal(410), Type.MANUAL, "testing payment", null);
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);
        assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                    assertEquals(BigDecimal.ZERO, currInvoice.getAmountDue());
                }
                // 41000 keeps 300 to settle even though its invoices now have nothing due, and
                // isSettled stays false.
                assertEquals(new BigDecimal(300), accStatement.getAmountToBeSettled());
                assertEquals(Boolean.TRUE, accStatement.getDueInvoicesPaid());
                assertEquals(Boolean.FALSE, accStatement.isSettled());
            }
            if (accStatement.getId() == 41001) {
                assertEquals(new BigDecimal(0), accStatement.getAmountToBeSettled());
                assertEquals(Boolean.TRUE, accStatement.getDueInvoicesPaid());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        // −610 is −200 − 410: a payment on a credit balance makes the balance more negative.
        assertEquals(new BigDecimal(610).negate(), provAS.getFinalCharges());
        assertEquals(new BigDecimal(410), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        assertEquals(new BigDecimal(0), provisionalInvoice.getAmountDue());

    }

    /**
     * This method can be used to verify 'addPaymentOrCredit' behavior in case if 1) Partially payment is made for any
     * Account Balance type. 2) Here, The refunding amount is less then Account Balance. 3) So it will be adjust in
     * provisional Account stmt based on Net Balance [adjust credit amount and payment]
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForTypeManualPartialPay() {
        // Pays 150 MANUAL against final charges of 200. Expected: 41000 still has 300 to settle
        // and is unpaid, 41001 falls from 600 to 450, and the provisional statement has 200 − 150
        // = 50 in final charges with 150 in credits, while its own invoice keeps 100 due.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(200));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);
        service.addPaymentOrCredit(tenant, new BigDecimal(150), Type.MANUAL, "testing payment", null);
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);
        assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                }
                assertEquals(new BigDecimal(300), accStatement.getAmountToBeSettled());
                assertEquals(Boolean.FALSE, accStatement.getDueInvoicesPaid());
                assertEquals(Boolean.FALSE, accStatement.isSettled());
            }
            if (accStatement.getId() == 41001) {
                // 450 is the 600 that populateDB set, less the 150 paid.
                assertEquals(new BigDecimal(450), accStatement.getAmountToBeSettled());
                assertEquals(Boolean.FALSE, accStatement.getDueInvoicesPaid());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        assertEquals(new BigDecimal(50), provAS.getFinalCharges());
        assertEquals(new BigDecimal(150), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        assertEquals(new BigDecimal(100), provisionalInvoice.getAmountDue());

    }

    /**
     * This method can be used to verify when Payment for this Invoice is given. 1) If Payment has this invoice
     * particular and this Account Stmt. is in posted Mode. 2) The Invoices under this Account Stmt. are in posted Mode.
     * 3) It is fully paid the avaliable invoice. 4) Update Final Charge, Account Adjust in Provisional State based on
     * Net Balace
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakePaymentForThisInvoiceAccountBalanceMoreThenPaymentMade() {
        // Pays exactly the amount due of one provisional invoice and names that invoice by id.
        // Expected: the invoices of 41000 keep 100 due, and the provisional statement moves to
        // 1000 − 100 = 900 in final charges with 100 in credits and that invoice at zero due.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(1000));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        accountStatementDAO.merge(provisionalAS);
        Set<Invoice> invoiceSet = provisionalAS.getInvoices();
        // The provisional statement holds only the invoice populateDB added, as the size check at
        // the end confirms, so this picks that invoice and its amount due of 100.
        Invoice invoice1 = invoiceSet.iterator().next();
        service.addPaymentOrCredit(tenant, invoice1.getAmountDue(), Type.AUTO, "testing payment", invoice1.getId());
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);
        assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            if (accStatement.getId() == 41000) {
                Set<Invoice> invoice = accStatement.getInvoices();
                Iterator<Invoice> invoiceItr = invoice.iterator();
                while (invoiceItr.hasNext()) {
                    Invoice currInvoice = invoiceItr.next();
                    assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                    // A payment tied to one invoice leaves the due amounts of the posted
                    // statement's invoices untouched.
                    assertEquals(new BigDecimal(100), currInvoice.getAmountDue());
                }
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        assertEquals(new BigDecimal(900), provAS.getFinalCharges());
        assertEquals(new BigDecimal(100), provAS.getCredits());
        Set<Invoice> invoice = provAS.getInvoices();
        assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        assertEquals(BigDecimal.ZERO, provisionalInvoice.getAmountDue());

    }

    /**
     * This method can be used to verify 'addPaymentOrCredit' behavior in case of account balance is less then the
     * payment made. 1) If Account Stmt has posted mode and invoices are in posted Mode. 2) After paying due invoice
     * calculate balance after make payment 3) Adjust payment after each calculation up to Marked Amount Due invoices
     * fully paid. 4) Update account balance based on final calculation.
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakepaymentAccountBalanceLessThenPaymentMade() {
        // Pays 700 AUTO against final charges of 600. The invoices populateDB adds total 100 + 2 ×
        // 3 × 100 = 700. Afterwards every invoice on both posted statements and on the provisional
        // statement has nothing due, and final charges are 600 − 700 = −100.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(600));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        provisionalAS = accountStatementDAO.merge(provisionalAS);
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(700), Type.AUTO,
                "testing payment", null);
        // verify SLR;
        assertNotNull(record);
        // The returned record reports the full 700 and carries a payment transaction.
        assertEquals(700, record.getTransactionAmount().longValue());
        assertEquals(Type.AUTO, record.getType());
        assertNotNull(record.getPaymentTransaction());
        assertEquals(tenant, record.getTenant());

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);
        assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            Set<Invoice> invoice = accStatement.getInvoices();
            Iterator<Invoice> invoiceItr = invoice.iterator();
            while (invoiceItr.hasNext()) {
                Invoice currInvoice = invoiceItr.next();
                assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                assertEquals(BigDecimal.ZERO, currInvoice.getAmountDue());
            }
        }
        AccountStatement provAS = service.getOrCreateProvisionalAccountStatement(tenant);
        // The 100 paid beyond the 600 in final charges leaves a credit balance of −100.
        assertEquals(new BigDecimal(-100), provAS.getFinalCharges());
        Set<Invoice> invoice = provAS.getInvoices();
        assertEquals(1, invoice.size());
        Invoice provisionalInvoice = invoice.iterator().next();
        assertEquals(Invoice.InvoiceState.Posted, provisionalInvoice.getState());
        assertEquals(BigDecimal.ZERO, provisionalInvoice.getAmountDue());

    }

    /**
     * This method can be used to verify when Payment for this Invoice is given. and given payment is less then the
     * avaliable invoice. it is partial paid the invoice 1) If Payment has this invoice particular and this Account Stmt.
     * is in posted Mode. 2) It will partially paid the invoice and mark the amountDue which is not paid. 3) No changes
     * in Acc Balance.
     */
    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testMakepayment_ForThisInvoice_AccountBalanceMoreThenPaymentMade() {
        // Pays 20 AUTO against the provisional statement's invoice, with final charges of 100. The
        // record is checked, and every invoice on both posted statements must keep its 100 due, so
        // a payment aimed at one invoice touches none of them.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(100));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        provisionalAS = accountStatementDAO.merge(provisionalAS);
        // The single invoice populateDB put on the provisional statement is the payment target.
        Invoice invoise1 = provisionalAS.getInvoices().iterator().next();
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(20), Type.AUTO,
                "testing payment", invoise1.getId());
        // verify SLR
        assertNotNull(record);
        assertEquals(20, record.getTransactionAmount().longValue());
        assertEquals(Type.AUTO, record.getType());
        assertNotNull(record.getPaymentTransaction());
        assertEquals(tenant, record.getTenant());
        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);
        assertEquals(2, postedAccountStatement.size());
        for (AccountStatement accStatement : postedAccountStatement) {
            Set<Invoice> invoice = accStatement.getInvoices();
            Iterator<Invoice> invoiceItr = invoice.iterator();
            while (invoiceItr.hasNext()) {
                Invoice currInvoice = invoiceItr.next();
                assertEquals(Invoice.InvoiceState.Posted, currInvoice.getState());
                assertEquals(new BigDecimal(100), currInvoice.getAmountDue());
            }
        }
    }

    /**
     * This method can be used to verify the payment it is given, at what state it is partially paid the Invoices 1) It
     * will verify Due Invoice paiddorder in case of partial paid. 2) which are older are paid first. 3) Once the full
     * bunch of Invoices PaidOff mark it is settled.
     */

    @Test
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public void testPartialDueInvoicesPaid() {
        // Makes three AUTO payments of 150, 250 and 50 against final charges of 600. After each
        // payment it counts the invoices that still have an amount due on the first two posted
        // statements the DAO returns.
        Tenant tenant = tenantDAO.find(Long.valueOf(20));
        populateDB();
        AccountStatement provisionalAS = service.getOrCreateProvisionalAccountStatement(tenant);
        provisionalAS.setCredits(new BigDecimal(0));
        provisionalAS.setFinalCharges(new BigDecimal(600));
        provisionalAS.setSubscriptionCharges(new BigDecimal(0));
        provisionalAS = accountStatementDAO.merge(provisionalAS);
        SalesLedgerRecord record = service.addPaymentOrCredit(tenant, new BigDecimal(150), Type.AUTO,
                "testing payment", null);
        // verify SLR;
        assertNotNull(record);
        assertEquals(150, record.getTransactionAmount().longValue());

        // Verify Invoices of One Acc. Stmt
        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant, State.POSTED,
                1, 2, null, null, null);
        int noOfInvoiceHavingAmountDue = 0;
        // After paying 150, the first statement has 450 to settle and three invoices still due,
        // the second has two, and neither is marked as paid.
        assertEquals(accountStatements.get(0).getAmountToBeSettled(), new BigDecimal(450));
        for (Invoice invoice : accountStatements.get(0).getInvoices()) {
            // compareTo is used rather than equals because BigDecimal.equals also compares scale,
            // so 0 and 0.00 would not be equal.
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        assertEquals(Boolean.FALSE, accountStatements.get(0).getDueInvoicesPaid());
        assertEquals(3, noOfInvoiceHavingAmountDue);

        // Verify Invoices of Second Acc. Stmt
        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(1).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        assertEquals(Boolean.FALSE, accountStatements.get(1).getDueInvoicesPaid());
        assertEquals(2, noOfInvoiceHavingAmountDue);

        // Make Another Payment
        // verify All Due Invoices in older Account Stmt is paid Off
        record = service.addPaymentOrCredit(tenant, new BigDecimal(250), Type.AUTO, "testing payment", null);
        // verify SLR;
        assertNotNull(record);
        assertEquals(250, record.getTransactionAmount().longValue());

        accountStatements = accountStatementDAO.getAccountStatements(tenant, State.POSTED, 1, 2, null, null, null);
        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(0).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        assertEquals(Boolean.FALSE, accountStatements.get(0).getDueInvoicesPaid());
        assertEquals(3, noOfInvoiceHavingAmountDue);

        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(1).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        // After 400 in total, the second statement has no invoices due and is marked as paid,
        // while the first still has three.
        assertEquals(Boolean.TRUE, accountStatements.get(1).getDueInvoicesPaid());
        assertEquals(0, noOfInvoiceHavingAmountDue);
        // verify Due Invoices in latest Account Stmt get partially paid
        record = service.addPaymentOrCredit(tenant, new BigDecimal(50), Type.AUTO, "testing payment", null);
        // verify SLR;
        assertNotNull(record);
        assertEquals(50, record.getTransactionAmount().longValue());

        accountStatements = accountStatementDAO.getAccountStatements(tenant, State.POSTED, 1, 2, null, null, null);

        noOfInvoiceHavingAmountDue = 0;
        for (Invoice invoice : accountStatements.get(0).getInvoices()) {
            if (invoice.getAmountDue().compareTo(BigDecimal.ZERO) > 0) {
                noOfInvoiceHavingAmountDue++;
            }
        }
        assertEquals(Boolean.FALSE, accountStatements.get(0).getDueInvoicesPaid());
        assertEquals(2, noOfInvoiceHavingAmountDue);

    }

    /**
     * Sets up tenant 20 for the payment tests. It adds one posted invoice of 100 to the current
     * provisional statement and three posted invoices of 100 to each posted statement, resets
     * those statements to unsettled with due invoices unpaid, and gives 41000 300 to settle and
     * 41001 600.
     */
    private void populateDB() {
        Tenant tenant = tenantDAO.find(Long.valueOf(20));

        // The tenant's current provisional statement receives the extra invoice.
        AccountStatement statement = service.getOrCreateProvisionalAccountStatement(tenant);
        statement = this.addinvoice(new BigDecimal(100), tenant, statement, Type.INVOICE, Invoice.InvoiceState.Posted);
        accountStatementDAO.save(statement);

        List<AccountStatement> postedAccountStatement = accountStatementDAO.getAccountStatements(tenant,
                State.POSTED, 1, 14, null, null, null);

        for (AccountStatement as : postedAccountStatement) {
            // The settle amount and flags are written on each of the three passes with the same
            // values, so only the invoice count depends on the loop.
            for (int i = 0; i < 3; i++) {
                as = this.addinvoice(new BigDecimal(100), tenant, as, Type.INVOICE, Invoice.InvoiceState.Posted);
                as.setSettled(false);
                as.setDueInvoicesPaid(false);
                // The amount to settle is keyed on these two ids; a posted statement with any
                // other id keeps its stored amount.
                if (as.getId() == 41000) {
                    as.setAmountToBeSettled(new BigDecimal(300));
                }
                if (as.getId() == 41001) {
                    as.setAmountToBeSettled(new BigDecimal(600));
                }
                accountStatementDAO.save(as);
            }
        }
    }

    /**
     * Builds a posted Subscription invoice with amount and amount due both set to amount, attaches
     * it to the statement and saves. It then creates a debit record for the invoice, saves again
     * and returns the saved statement. Any exception is logged and null is returned instead.
     */
    private AccountStatement addinvoice(BigDecimal amount, Tenant tenant, AccountStatement statement,
            Type type, Invoice.InvoiceState invoicestate) {
        try {

            Invoice invoice = new Invoice();
            invoice.setAmount(amount);
            // Amount due starts equal to the amount, so each new invoice is fully unpaid.
            invoice.setAmountDue(amount);
            invoice.setCreatedAt(new Date());
            invoice.setGeneratedOn(Calendar.getInstance());
            invoice.setTenant(tenant);
            invoice.setType(com.vmops.model.Invoice.Type.Subscription);
            invoice.setServiceStartDate(new Date());
            invoice.setServiceEndDate(new Date());
            // Each handle is the next value of the sequence named by the invoice-handle
            // configuration entry, so the handles differ from call to call.
            invoice.setInvoiceHandle(sequenceService.nextValue(
                    config.getValue(Configuration.Names.com_citrix_cpbm_portal_billing_invoiceHandle_sequence))
                    .toString());
            invoice.setUser(tenant.getOwner());
            InvoiceItem invoiceItem = new InvoiceItem();
            invoiceItem.setAmount(amount);
            invoiceItem.setServiceStartDate(new Date());
            invoiceItem.setServiceEndDate(new Date());
            List<InvoiceItem> invoiceItemList = new ArrayList<InvoiceItem>(1);
            invoice.setInvoiceItems(invoiceItemList);
            invoice.setState(invoicestate);
            // The link is set on both sides, invoice to statement and statement to invoice, before
            // the statement is saved.
            invoice.setAccountStatement(statement);
            statement.addInvoice(invoice);
            statement = accountStatementDAO.save(statement);

            // The debit record gets the saved statement and the new invoice, and the statement is
            // saved once more afterwards.
            SalesLedgerDebitRecord sldr = new SalesLedgerDebitRecord(statement, invoice, null);
            sldr.setAccountStatement(statement);
            statement = accountStatementDAO.save(statement);
            return statement;
        } catch (Exception e) {
            logger.error(e);
        }
        return null;
    }

    private void setFinalCharges(long amount) {
        String query = "update account_statements set final_charges = " + amount + " where id = " + 41002;
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            Statement stmt = conn.createStatement();
            stmt.executeUpdate(query);
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves statement 41007's billing period to start 28 days back and end yesterday, and confirms
     * that its two sales ledger records share a creation time. It then checks that the new
     * provisional statement starts today and takes the second of those records as its balance
     * forward.
     */
    @Test
    public void testCreateProvisionalStatementWithSameCreationDateForSLRs() {
        // create an account statement unsettled one with SLRs in singular (PS and US) - modify its date attributes.
        AccountStatement accountStatement = accountStatementDAO.find(Long.valueOf(41007));
        assertNotNull(accountStatement);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -28);
        // ReflectionTestUtils writes the field directly on the entity; the end date below is set
        // the same way.
        ReflectionTestUtils.setField(accountStatement, "billingPeriodStartDate", DateUtils.truncate(calendar).getTime());
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        ReflectionTestUtils.setField(accountStatement, "billingPeriodEndDate", DateUtils.setMaxTime(calendar).getTime());
        // The statement is saved and read again by id before its records are checked.
        accountStatement = accountStatementDAO.save(accountStatement);
        accountStatement = accountStatementDAO.find(Long.valueOf(41007));
        assertNotNull(accountStatement);
        List<SalesLedgerRecord> slrs = accountStatement.getSalesLedgerRecords();
        assertNotNull(slrs);
        assertEquals(2, slrs.size());
        // The two records have the same createdAt, so creation time alone cannot order them. The
        // final check expects the second in list order to become the balance forward.
        assertEquals(slrs.get(0).getCreatedAt(), slrs.get(1).getCreatedAt());

        // create a new provisional account statement
        AccountStatement provAccountStatement = service.getOrCreateProvisionalAccountStatement(accountStatement.getTenant());
        assertNotNull(provAccountStatement);
        // The service must create a separate statement rather than return 41007.
        assertNotSame(accountStatement, provAccountStatement);
        assertEquals(DateUtils.truncate(Calendar.getInstance()).getTime(),
                DateUtils.truncate(provAccountStatement.getBillingPeriodStartDate()));

        assertEquals(slrs.get(1).getId(), provAccountStatement.getBalanceForward().getId());
    }

    /**
     * With deposits required on the default account type, an AUTO payment of 100 for a tenant
     * still in NEW state returns null and leaves no payment or credit record listed for the
     * tenant.
     */
    @Test
    public void testPaymentSuccessWithNewStateAndInitialDepostEnabled() {
        AccountType accountType = accountTypeDAO.getDefaultRegistrationAccountType();
        assertNotNull(accountType);
        // Changes the shared default registration account type. The assertion below checks that
        // the new tenant picked it up.
        accountType.setDepositRequired(true);
        accountTypeDAO.save(accountType);

        Tenant tenant = createTenantWithOwner();
        assertEquals(Boolean.TRUE, tenant.getAccountType().isDepositRequired());
        assertEquals(Tenant.State.NEW, tenant.getState());

        SalesLedgerRecord salesLedgerRecord = service.addPaymentOrCredit(tenant, new BigDecimal(100), Type.AUTO, "Test", null);
        assertNull(salesLedgerRecord);

        // ensure that SLR is not created in event log
        List<SalesLedgerRecord> salesLedgerCreditRecords = accountStatementDAO.listPaymentAndCreditsSalesLedgerRecords(tenant, 0, 0);
        assertNotNull(salesLedgerCreditRecords);
        assertEquals(0, salesLedgerCreditRecords.size());
    }

    /**
     * Same deposit setup, but the payment gateway is replaced by a mock that returns an ERRORED
     * transaction. The payment call is then expected to throw RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void testPaymentSuccessWithNewStateAndInitialDepostError() throws Exception {
        AccountType accountType = accountTypeDAO.getDefaultRegistrationAccountType();
        assertNotNull(accountType);
        accountType.setDepositRequired(true);
        accountTypeDAO.save(accountType);

        Tenant tenant = createTenantWithOwner();
        assertEquals(Boolean.TRUE, tenant.getAccountType().isDepositRequired());
        assertEquals(Tenant.State.NEW, tenant.getState());

        // mock a payment gateway that returns an errored transaction
        PaymentGatewayService paymentGatewayService = org.easymock.EasyMock.createMock(PaymentGatewayService.class);
        // The expectation matches only a captureWithAuthorization call with this tenant and an
        // amount equal to new BigDecimal(100); BigDecimal equality also compares scale.
        org.easymock.EasyMock.expect(paymentGatewayService.captureWithAuthorization(tenant, new BigDecimal(100))).andReturn(
                new PaymentTransaction(tenant, 9, PaymentTransaction.State.ERRORED, null));
        // replay switches the mock from recording expectations to answering calls, so it must come
        // before the service uses the mock.
        org.easymock.EasyMock.replay(paymentGatewayService);
        ConnectorManagementService connectorManagementService = org.easymock.EasyMock.createMock(ConnectorManagementService.class);
        // The connector mock hands out the gateway mock when asked for the PAYMENT_GATEWAY service
        // instance.
        org.easymock.EasyMock.expect(
                connectorManagementService
                                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY))
                            .andReturn(paymentGatewayService);
        org.easymock.EasyMock.replay(connectorManagementService);
        // The field belongs to the implementation behind the proxy, so the service is unwrapped
        // before ReflectionTestUtils replaces the field with the mock.
        ReflectionTestUtils.setField(unwrapProxy(service), "connectorManagementService", connectorManagementService);

        service.addPaymentOrCredit(tenant, new BigDecimal(100), Type.AUTO, "Test", null);
    }

    /**
     * With deposits not required, a payment for a tenant in NEW state is expected to throw
     * BillingServiceException.
     */
    @Test(expected = BillingServiceException.class)
    public void testPaymentSuccessWithNewStateAndInitialDepostDisabled() {
        // ensure initial deposit is disabled
        AccountType accountType = accountTypeDAO.getDefaultRegistrationAccountType();
        assertNotNull(accountType);
        accountType.setDepositRequired(false);
        accountTypeDAO.save(accountType);

        Tenant tenant = createTenantWithOwner();
        assertEquals(Boolean.FALSE, tenant.getAccountType().isDepositRequired());
        assertEquals(Tenant.State.NEW, tenant.getState());

        service.addPaymentOrCredit(tenant, new BigDecimal(100), Type.AUTO, "Test", null);
    }

    @Test
    public void testGetInvoice() {
        // Fixes the service's current date so that the current statement of the tenant looked up
        // below is a known one. Then it checks getInvoice with the statement uuid, with the alias
        // current, and with unknown ids.
        Calendar cal = Calendar.getInstance();
        // The mocked current date makes the service resolve the fixture's December statement as
        // current.
        cal.set(2012, Calendar.DECEMBER, 15); // for billing cycle of December
        // Sets the current date that the service sees for this test.
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        Tenant tenant = tenantService.get("CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
        AccountStatement currentStmt = service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertEquals("95B20241-5622-4F06-9845-21D760F7C4FC", currentStmt.getUuid());

        Invoice invoice = currentStmt.getInvoices().iterator().next();

        // Check different invoice lookups which should return the same result.
        Assert.assertEquals(invoice, service.getInvoice(tenant, currentStmt.getUuid(), invoice.getUuid()));
        Assert.assertEquals(invoice, service.getInvoice(tenant, "current", invoice.getUuid()));

        // Check invalid invoiceUUID
        Assert.assertNull(service.getInvoice(tenant, "current", "x-y-z"));
        // Check invalid accountStmtUUID
        Assert.assertNull(service.getInvoice(tenant, "x-y-z", invoice.getUuid()));
    }

    @Test
    public void testGetInvoices() {
        // Searches the current statement's invoices with different search-argument maps and checks
        // every returned invoice against the filter used.
        Calendar cal = Calendar.getInstance();
        // The mocked date fixes which statement is current for this tenant.
        cal.set(2012, Calendar.DECEMBER, 15); // for billing cycle of December
        mockDateTimeServiceSetter.setCurrentDate(cal.getTime());

        Tenant tenant = tenantService.get("CF319413-5DD7-4040-81FE-E2B1BBCF57F6");
        AccountStatement currentStmt = service.getOrCreateProvisionalAccountStatement(tenant);
        Assert.assertEquals("95B20241-5622-4F06-9845-21D760F7C4FC", currentStmt.getUuid());
        Map<String, String> searchArgs = new HashMap<String, String>();

        // Test username search
        searchArgs.put("state", "Posted");
        searchArgs.put("type", "Subscription");
        searchArgs.put("username", "US1274master");
        // state, type and username are combined, so every result must match all three.
        Set<Invoice> list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        // Checking size() > 0 keeps the loop checks from passing on an empty result.
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("Posted", inv.getState().toString());
            Assert.assertEquals("Subscription", inv.getType().toString());
            Assert.assertEquals("US1274master", inv.getUser().getUsername());
        }

        // Test search by state: Provisional
        searchArgs.clear();
        searchArgs.put("state", "Provisional");
        // Null values for type, username and due are expected to act as no filter, because the
        // results only need to be in Provisional state.
        searchArgs.put("type", null);
        searchArgs.put("username", null);
        searchArgs.put("due", null);
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("Provisional", inv.getState().toString());
        }

        // Test handle search
        searchArgs.clear();
        // A handle search returns only invoices whose handle equals the given one.
        searchArgs.put("handle", "INV17290");
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("INV17290", inv.getInvoiceHandle());
        }

        // Test q search
        searchArgs.clear();
        // A q holding only the digits of the handle still returns invoices with that handle, which
        // fits q matching part of the handle.
        searchArgs.put("q", "17290");
        list = service.getInvoices(tenant, currentStmt.getUuid(), searchArgs);
        Assert.assertNotNull(list);
        Assert.assertTrue(list.size() > 0);
        for (Invoice inv : list) {
            Assert.assertEquals("INV17290", inv.getInvoiceHandle());
        }
    }

}
