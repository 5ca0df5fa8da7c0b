/*
 * Tests Tenant persistence in two ways. The inherited DAOTestBase round trip runs through the
 * overridden hooks, with expected values passed in the closure map. Standalone tests cover the
 * rest: bean validation of name and account type, a unique account id, setters that must throw
 * once an account id is set or the tenant is saved, and audit fields such as createdBy and
 * updatedBy. The account type is fetched before every test. Every tenant this class builds with an
 * account id gets a TenantHandle for service instance "1" before it is saved or validated.
 */
package persistence;

import com.vmops.model.AccountType;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.TenantDAO;

import java.util.Currency;
import java.util.Date;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Test class for Tenant
 *
 */
public class TenantDAOTest extends DAOTestBase<Tenant> {
    AccountType acctType = null;
    
    @Autowired
    private TenantDAO dao;
    
    @Autowired
    private AccountTypeDAO accountTypeDAO;

    /**
     * Runs before each test rather than once, so dao and the post-paid account type are set fresh
     * for every test method.
     */
    @Before
    public void init(){
        this.setDao(dao);
        acctType = accountTypeDAO.getOnDemandPostPaidAccountType();
    }

    @Override
    protected Tenant createEntity() throws Exception{
        // Random suffixes on the name and account id make clashes with seeded or earlier rows
        // unlikely.
        Tenant tenant= new Tenant("Acme Corp " + random.nextInt(), acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode(Currency.getInstance("USD").getCurrencyCode()), getRootUser());
        tenant.setAccountId("ACME_" + random.nextInt()); 
        TenantHandle tenantHandle= new TenantHandle();
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        // Kept so validate can confirm the account id survived saving.
        closure.put("accountId", tenant.getAccountId());
        return tenant;
    }

    @Override
    protected Tenant copyEntity(Tenant tenant) throws Exception {
        // Uses the class-wide acctType and a freshly looked-up USD currency rather than the source
        // tenant's, and reuses the source's handle for service instance "1".
        Tenant newTenant = new Tenant(tenant.getName(), acctType, tenant.getOwner(), tenant.getAddress(), tenant.isSyncBillingAddress(), currencyValueDAO.findByCurrencyCode(Currency.getInstance("USD").getCurrencyCode()), tenant.getCreatedBy());
        newTenant.setAccountId(tenant.getAccountId()); 
        newTenant.addHandle(tenantService.getTenantHandle(tenant.getUuid(), "1"));
        return newTenant;
    }

    @Override
    protected void updateEntity(Tenant tenant) throws Exception{
        tenant.setName("test" + random.nextInt());
        closure.put("name", tenant.getName());
        // Captured before the save, so validateUpdate can require updatedAt to move strictly
        // forward.
        closure.put("oldUpdatedAt", tenant.getUpdatedAt());
    }

    @Override
    protected void validate(Tenant tenant) throws Exception{
        Assert.assertEquals(closure.get("accountId"), tenant.getAccountId());
        Assert.assertTrue(tenant.getState() == Tenant.State.NEW);
        Assert.assertNotNull(tenant.getCreatedAt());
        Assert.assertNotNull(tenant.getUpdatedAt());
        // Compares currency codes as strings, e.g. "USD" against the stored currency's code.
        Assert.assertEquals(Currency.getInstance("USD").toString(), tenant.getCurrency().getCurrencyCode().toString());
    }

    @Override
    protected void validateUpdate(Tenant tenant) throws Exception{
        Assert.assertEquals(closure.get("name"), tenant.getName());
        Assert.assertNotNull(tenant.getCreatedAt());
        Assert.assertNotNull(tenant.getUpdatedAt());
        // Date.compareTo returns 1 only when updatedAt is strictly later, so equal timestamps fail
        // this check.
        Assert.assertTrue(tenant.getUpdatedAt().compareTo(tenant.getCreatedAt()) == 1);
        Assert.assertTrue(tenant.getUpdatedAt().compareTo((Date)closure.get("oldUpdatedAt")) == 1);
    }
    
    @Test
    public void testName() throws Exception{
        final String[] valid = {
                "Acme Corp",
                "123 test",
                "Test a long name",
                "Test with some 1!@#!#$!%"
        };
        // Each row is a rejected value and the constraint name expected to report it; null and ""
        // both map to NotEmpty.
        final String[][] invalid = {
                { null,   "NotEmpty" },
                { "",      "NotEmpty" },
        };
        final String testField = "name";

        // One tenant is reused throughout: it starts with a null name, and each loop pass sets the
        // name before verifying.
        Tenant tenant = new Tenant(null, acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode(Currency.getInstance("USD").getCurrencyCode()), getRootUser());
        TenantHandle tenantHandle = new TenantHandle();
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        for(String[] i : invalid){
            tenant.setName(i[0]);
            verifyInvalid(testField, i[0], i[1], tenant);
        }

        for(String v : valid) {
            tenant.setName(v);
            verifyValid(tenant, v);
        }
    }
    
    /**
     * "AA000001" already belongs to the seeded tenant that testTenantMethods loads, so saving this
     * one must hit the unique constraint.
     */
    @Test(expected=DataIntegrityViolationException.class)
    public void testDuplicateAccountId() throws Exception{
        Tenant tenant = new Tenant("name", acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode(Currency.getInstance("USD").getCurrencyCode()), getRootUser());
        TenantHandle tenantHandle = new TenantHandle();
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        tenant.setAccountId("AA000001");
        dao.save(tenant);
    }
    
    @Test(expected=IllegalArgumentException.class)
    public void testChangeAccountId() throws Exception{
        Tenant tenant = getDefaultTenant();
        // The tenant already has an account id, and the test passes only if this setter throws
        // IllegalArgumentException.
        tenant.setAccountId("NEW ACCOUNT ID");
    }

    @Test
    public void testChangeDomainId() throws Exception {
        Tenant tenant = getDefaultTenant();
        TenantHandle tenantHandle = new TenantHandle();
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        // Read before the save, so it can be compared with the handle stored after the reload.
        String orig = tenantService.getTenantHandle(tenant.getUuid(), "1").getHandle();
        tenantDAO.save(tenant);
        tenantDAO.flush();
        // Clearing detaches every entity, so find reads the tenant back from the database instead
        // of returning the cached instance.
        tenantDAO.clear();
        Tenant found = tenantDAO.find(tenant.getId());
        // The handle for service instance "1" after the reload must differ from the one read
        // before the save.
        Assert.assertFalse(orig.equals(tenantService.getTenantHandle(found.getUuid(), "1").getHandle()));
    }
    
    @Test
    public void testAccountType() throws Exception{
        final String testField = "accountType";
        Tenant tenant = new Tenant("Acme Corp.", null, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode(Currency.getInstance("USD").getCurrencyCode()), getRootUser());
        TenantHandle tenantHandle = new TenantHandle();
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        // A null account type must be reported as NotNull; once it is set, the same tenant must
        // pass validation.
        verifyInvalid(testField, null, "NotNull", tenant);
        tenant.setAccountType(acctType);
        verifyValid(tenant, acctType);
    }
    
    @Test
    public void testCurrencyReset() throws Exception{
        // No currency at construction; before saving, setting it to null and then to the same INR
        // value twice must not throw.
        Tenant tenant = new Tenant("test name", acctType, getRootUser(), randomAddress(), true, null, getRootUser());
        tenant.setCurrency(null);
        tenant.setCurrency(currencyValueDAO.findByCurrencyCode(Currency.getInstance("INR").getCurrencyCode()));
        tenant.setCurrency(currencyValueDAO.findByCurrencyCode(Currency.getInstance("INR").getCurrencyCode())); //should work
    }
    
    @Test(expected=IllegalArgumentException.class)
    public void testCurrencyResetBad() throws Exception{
        Tenant tenant = new Tenant("test name", acctType, getRootUser(), randomAddress(), true, null, getRootUser());
        tenant.setAccountId("DUMMYACCOUNT");
        TenantHandle tenantHandle = new TenantHandle();
        tenantHandle.setHandle("Test" + System.currentTimeMillis());
        tenantHandle.setServiceInstanceId("1");
        tenantHandle.setTenant(tenant);
        tenant.addHandle(tenantHandle);
        tenant.setCurrency(currencyValueDAO.findByCurrencyCode(Currency.getInstance("EUR").getCurrencyCode()));
        tenantDAO.save(tenant);
        // The tenant was saved with EUR, so the test expects this later change to throw
        // IllegalArgumentException.
        tenant.setCurrency(currencyValueDAO.findByCurrencyCode(Currency.getInstance("INR").getCurrencyCode())); //this is after persistence! should throw an exception
    }
    
    @Test
    public void testCurrencyResetNull() throws Exception{
        Tenant tenant = new Tenant("test name", acctType, getRootUser(), randomAddress(), true, currencyValueDAO.findByCurrencyCode(Currency.getInstance("SGD").getCurrencyCode()), getRootUser());
        // The tenant is unsaved, so clearing a currency that was already set is expected to
        // succeed.
        tenant.setCurrency(null); //should not cause an exception.
    }
    
    /**
     * Checks the seeded tenant "AA000001": its name and owner are "2_retail1", and root created
     * and last updated it.
     */
    @Test
    @Transactional
    public void testTenantMethods() throws Exception{
         Tenant tenant = dao.findByAccountId("AA000001");
         Assert.assertEquals("2_retail1", tenant.getName());
         Assert.assertEquals("AA000001", tenant.getAccountId());
         Assert.assertEquals("root", tenant.getCreatedBy().getUsername());
         Assert.assertEquals("2_retail1", tenant.getOwner().getUsername());
         Assert.assertEquals("root", tenant.getUpdatedBy().getUsername());
    }
    
    @Test
    public void testUpdatedByIsSignedInUser() throws Exception {
        // Switches the signed-in user; flushing the rename must then stamp updatedBy with that
        // user rather than the seeded value.
        asPortal();
        Tenant tenant = dao.findByAccountId("AA000006");
        tenant.setName("renamed " + random.nextInt());
        dao.flush();
        Assert.assertEquals("portal", tenant.getUpdatedBy().getUsername());
    }

    @Test(expected=DataIntegrityViolationException.class)
    public void testNoCreatedBy() throws Exception{
        Tenant tenant=createEntity();
        // createdBy is required, so saving without it must fail in the database with
        // DataIntegrityViolationException.
        tenant.setCreatedBy(null);
        tenantDAO.save(tenant);
    }

    @Test(expected=DataIntegrityViolationException.class)
    public void testNoOwner() throws Exception{
        Tenant tenant=createEntity();
        // Same check as testNoCreatedBy, but with the owner removed.
        tenant.setOwner(null);
        tenantDAO.save(tenant);
    }
}
