/*
 * Runs the DAOTestBase CRUD checks on ServiceInstance and adds a test of the two-filter instance
 * listing. createEntity builds an unsaved instance on stored service "6000", with one config for
 * each configuration metadata entry of that service. validate and validateUpdate check only the
 * name, which is also the only field updateEntity changes.
 */
package persistence;

import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceConfigurationDAO;
import com.vmops.persistence.ServiceInstanceDao;

import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * Tests CRUD for a {@link ServiceInstance}
 * </p>
 */
public class ServiceInstanceDAOTest extends DAOTestBase<ServiceInstance> {

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;
    
    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

    @Before
    public void init(){
        setDao(serviceInstanceDao);
    }
    
    @Override
    protected ServiceInstance createEntity() throws Exception {
        Service existingService = serviceDAO.find("6000");
        ServiceInstance serviceInstance = new ServiceInstance();
        serviceInstance.setService(existingService);
        serviceInstance.setName("myInstance");
        serviceInstance.setDescription("description");
        // The random field from the base adds a suffix to the code, so entities made by separate
        // calls get different codes.
        serviceInstance.setCode("TestCodeTestCode" + random.nextLong());
        // Adds one ServiceInstanceConfig per metadata entry, each pointing back to both the
        // service and the new instance. A service with no metadata yields an instance with an
        // empty config list.
        for (ServiceConfigurationMetadata serviceConfigurationMetadata : existingService
                .getServiceConfigurationMetadata()) {
            ServiceInstanceConfig serviceInstanceConfig = new ServiceInstanceConfig();
            serviceInstanceConfig.setService(existingService);
            serviceInstanceConfig.setServiceInstance(serviceInstance);
            serviceInstanceConfig.setServiceConfigMetadata(serviceConfigurationMetadata);
            serviceInstanceConfig.setName("myConfig");
            serviceInstanceConfig.setValue("value");
            serviceInstanceConfig.setServiceInstanceConfigurer(existingService);
            serviceInstance.getServiceInstanceConfig().add(serviceInstanceConfig);
        }
        return serviceInstance;
    }

    /**
     * Since the same reference is handed back, the "copy" shows every later change to the entity,
     * including the rename done by updateEntity.
     */
    @Override
    protected ServiceInstance copyEntity(ServiceInstance entity) throws Exception {
        // Returns the same object instead of a copy.
        return entity;
    }

    @Override
    protected void validate(ServiceInstance entity) throws Exception {
        Assert.assertTrue("myInstance".equals(entity.getName()));
    }

    @Override
    protected void updateEntity(ServiceInstance entity) throws Exception {
            entity.setName("myInstance1");
    }

    @Override
    protected void validateUpdate(ServiceInstance entity) throws Exception {
        Assert.assertTrue("myInstance1".equals(entity.getName()));
    }

    /**
     * Counts come from the test data. With both filters null, all 13 instances come back; "CLOUD"
     * alone gives 8 and "PAYMENT_GATEWAY" alone gives 1. "IAAS" combined with "CLOUD" gives 7, one
     * fewer than "CLOUD" alone.
     */
    @Test
    public void testGetAllServiceInstances() {
        List<ServiceInstance> allInstances = serviceInstanceDao.getAllServiceInstances(null, null);
        Assert.assertNotNull(allInstances);
        Assert.assertEquals(13, allInstances.size());

        allInstances = serviceInstanceDao.getAllServiceInstances(null, "CLOUD");
        Assert.assertNotNull(allInstances);
        Assert.assertEquals(8, allInstances.size());

        allInstances = serviceInstanceDao.getAllServiceInstances("PAYMENT_GATEWAY", null);
        Assert.assertNotNull(allInstances);
        Assert.assertEquals(1, allInstances.size());
        
        allInstances = serviceInstanceDao.getAllServiceInstances("IAAS", "CLOUD");
        Assert.assertNotNull(allInstances);
        Assert.assertEquals(7, allInstances.size());
    }

}
