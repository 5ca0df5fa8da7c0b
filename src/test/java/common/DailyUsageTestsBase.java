/*
 * Sets up the databases for usage tests and runs the daily usage pipeline step by step: collect
 * raw usage, mediate it into product usage, write user daily usage rows, then rate it. Each step
 * stores its result in a static field that the next step reads, so subclasses must call them in
 * that order. initializeDB loads the action datasets and records the injected initializers in
 * static fields. resetDbBack later uses those fields to reload the default datasets.
 */
package common;

import com.citrix.cpbm.platform.model.ProductUsageData;
import com.citrix.cpbm.platform.model.UsageData;
import com.vmops.billing.job.service.BillingProcess;
import com.vmops.internal.service.UsageService;
import com.vmops.model.Tenant;
import com.vmops.portal.config.SearchParams;
import com.vmops.service.MediationStrategy;
import com.vmops.service.TenantService;
import com.vmops.service.UsageWriter;
import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public abstract class DailyUsageTestsBase extends ServiceTestsBase {
    
    protected Logger logger = Logger.getLogger(DailyUsageTestsBase.class);
    
    /**
     * Seeded from the clock, so each run gets a different sequence of values for subclasses that
     * use it.
     */
    protected Random random = new Random(System.currentTimeMillis());
    
    @Autowired
    private DbUnitInitializer dbUnitInitializerCloud;
    
    @Autowired
    protected UserDailyUsageDAO userDailyUsageDAO;
    
    @Autowired
    private DbUnitInitializer dbUnitInitializerUsage;

    @Autowired
    private DbUnitInitializer dbUnitInitializer;

    @Autowired
    private DbUnitInitializer dbUnitInitializerReports;

    /**
     * These static copies let the static resetDbBack reach the initializers without a test
     * instance. They are set only in initializeDB, so resetDbBack fails if initializeDB never ran.
     */
    private static DbUnitInitializer dbUnitInitializerCloudOld;

    private static DbUnitInitializer dbUnitInitializerUsageOld;

    private static DbUnitInitializer dbUnitInitializerOld;

    private static DbUnitInitializer dbUnitInitializerReportsOld;

    @Autowired
    protected MediationStrategy mediationStrategy;
    
    @Autowired
    protected UsageService usageService;
    
    @Autowired
    protected UsageWriter usageWriter;
    
    @Autowired
    protected TenantService tenantService;

    @Autowired
    @Qualifier("usageRatingService")
    private BillingProcess usageRatingService;

    @Autowired
    DriverManagerDataSource dbunitDataSource;
    
    @Autowired
    DriverManagerDataSource dbunitDataSourceReports;
    
    /**
     * These are static pipeline results, shared by every instance and test in the JVM. Each
     * execute method replaces one of them with the output of its step, so a result stays in place
     * until that step runs again.
     */
    protected static List<UsageData> usageDataList = new ArrayList<UsageData>(); 
    protected static Map<UsageData,List<ProductUsageData>> productUsageDataList =  new HashMap<UsageData,List<ProductUsageData>>();
    protected static List<UserDailyUsage> userDailyUsageList = new ArrayList<UserDailyUsage>();
    
    
    /**
     * Loads the four schemas in a fixed order (cloud, usage, portal, reports), each from its own
     * dataset directory. It first stores the initializers so that resetDbBack can later undo what
     * this loads.
     */
    public final void initializeDB(String dataSetDir) throws Exception {
        dbUnitInitializerCloudOld = dbUnitInitializerCloud;
        dbUnitInitializerUsageOld = dbUnitInitializerUsage;
        dbUnitInitializerOld = dbUnitInitializer;
        dbUnitInitializerReportsOld = dbUnitInitializerReports;
        
        dbUnitInitializerCloud.setDataSetDir(new ClassPathResource("csvdatasetsforacton/cloud/"));
        dbUnitInitializerCloud.populateDatabase();

        dbUnitInitializerUsage.setDataSetDir(new ClassPathResource("csvdatasetsforacton/usage/"));
        dbUnitInitializerUsage.populateDatabase();

        dbUnitInitializer.setDataSetDir(new ClassPathResource("csvdatasetsforacton/portal/"));
        dbUnitInitializer.populateDatabase();

        dbUnitInitializerReports.setDataSetDir(new ClassPathResource(
                "csvdatasetsforacton/reports/"));
        dbUnitInitializerReports.populateDatabase();
        
        // An optional extra directory is loaded on top of the base data, but only into portal and
        // reports, with each schema's table-ordering file.
        if (dataSetDir != null) {
            dbUnitInitializer.setDataSetDir(new ClassPathResource(dataSetDir));
            dbUnitInitializer.populateDatabase(CustomCsvURLDataSet.TableOrderingFiles.PORTAL);
            dbUnitInitializerReports.setDataSetDir(new ClassPathResource(dataSetDir));
            dbUnitInitializerReports.populateDatabase(CustomCsvURLDataSet.TableOrderingFiles.REPORTS);
        }

    }

    /**
     * Loads only the portal and reports tables from the given directory, without reloading the
     * cloud and usage base data.
     */
    public final void setTestData(String dataSetDir) throws Exception {

        dbUnitInitializer.setDataSetDir(new ClassPathResource(dataSetDir));
        dbUnitInitializer.populateDatabase(CustomCsvURLDataSet.TableOrderingFiles.PORTAL);

        dbUnitInitializerReports.setDataSetDir(new ClassPathResource(dataSetDir));
        dbUnitInitializerReports.populateDatabase(CustomCsvURLDataSet.TableOrderingFiles.REPORTS);
    }

    protected void executeCollection() {
        usageDataList = usageService.getAllUsageData();
    }
    
    protected void executeMediation() {
        productUsageDataList = mediationStrategy.mediate(usageDataList);
    }

    /**
     * When cleanUDU is true, every existing daily usage row is deleted and the writer's preProcess
     * runs before writing. When it is false, the new rows are added to whatever rows are already
     * there.
     */
    protected void executeWriter(boolean cleanUDU) {
        if (cleanUDU) {
            clearUDUsages();
            usageWriter.preProcess();
        }
        usageWriter.write(productUsageDataList);
    }
    
    /**
     * Sorts by usageDate descending and caps the result at one row, so the single row returned is
     * the newest for that tenant and user. Returns null when nothing matches.
     */
    protected UserDailyUsage findLatestUserDailyUsage(Long tenantId, Long userId)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        SearchParams sParams = new SearchParams();
        sParams.setOrderBy("usageDate", SearchParams.Order.DESC);
        sParams.setMaxResults(1);
        
        map.put("userId",userId);
        map.put("tenantId", tenantId);
        
        List<UserDailyUsage> result = userDailyUsageDAO.findByCriteria(sParams, map);
        
        if(result!=null && result.size() > 0)
        {
           return result.get(0);
        }
        else
            return null;
    }
    
    /**
     * With an id, the tenant is looked up by "id" and its param is rated. With null, every tenant
     * is listed but only the one whose id equals 28 is processed.
     */
    protected void executeRating(Long tenant_id) {
        if (tenant_id != null)
            usageRatingService.process(tenantService.getTenantByParam("id", tenant_id, true).getParam());
        else {
            // do rating for selected tenants
            List<Tenant> tenants  = tenantService.list(0,0, null,null,true,null, null, null, null, null, null, null, null);
            for (Tenant tenant : tenants) {
                if (tenant.getId().longValue() == 28) 
                    usageRatingService.process(tenant.getParam());
            }
        }
    }
    
    protected void clearUDUsages() {
        List<UserDailyUsage> uduList = userDailyUsageDAO.findAll(null);
        for (UserDailyUsage udu: uduList) {
            userDailyUsageDAO.delete(udu);
        }
        // Flushing pushes the deletes to the database before any later step, such as the writer,
        // reads or inserts rows.
        userDailyUsageDAO.flush();
    }

    /**
     * Reloads the default csvdatasets directories, in the same schema order as initializeDB. It
     * uses the static copies, so it can run from a static context after the test instances are
     * gone.
     */
    protected static void resetDbBack() throws Exception {

        dbUnitInitializerCloudOld
                .setDataSetDir(new ClassPathResource("csvdatasets/cloud/"));
        dbUnitInitializerCloudOld.populateDatabase();

        dbUnitInitializerUsageOld
                .setDataSetDir(new ClassPathResource("csvdatasets/usage/"));
        dbUnitInitializerUsageOld.populateDatabase();
        
        dbUnitInitializerOld
                .setDataSetDir(new ClassPathResource("csvdatasets/portal/"));
        dbUnitInitializerOld.populateDatabase();
        
        dbUnitInitializerReportsOld
        .setDataSetDir(new ClassPathResource("csvdatasets/reports/"));
        dbUnitInitializerReportsOld.populateDatabase();
    }
}
