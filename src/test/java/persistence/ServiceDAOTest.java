/*
 * Runs the shared DAOTestBase checks against ServiceDAO, and adds query tests that read services
 * from the loaded test data. Before each test, init hands serviceDAO to the base. createEntity
 * builds a service from stored service "6000" through getEntity, copyEntity makes a property copy,
 * and validate and validateUpdate check what the base stores and changes. The query tests assert
 * exact counts, ids and list positions, so they hold only for this test data set and for the order
 * in which the DAO returns rows.
 */
package persistence;

import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Service;
import com.vmops.model.ServiceDiscriminator;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.persistence.ServiceDAO;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

import utils.ConnectorServiceUtils;

public class ServiceDAOTest extends DAOTestBase<Service> {

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private SubscriptionService subscriptionService;

    @Before
    public void init() {
        setDao(serviceDAO);
    }

    @Override
    protected Service createEntity() throws Exception {
        return getEntity();
    }

    @Override
    protected Service copyEntity(Service sourceEntity) throws Exception {
        Service targetService = new Service();
        // Spring's BeanUtils.copyProperties sets each readable property value onto the new Service
        // through its setter, so collection properties such as the resource types point at the
        // same lists as the source.
        BeanUtils.copyProperties(sourceEntity, targetService);
        return targetService;
    }

    /**
     * Checks the entity built by getEntity. Its name must be CARINGO_STAAS, it must have
     * usage-type and component discriminators, and every generated usage of every resource type
     * must name its usage type.
     */
    @Override
    protected void validate(Service entity) throws Exception {
        Assert.assertTrue("CARINGO_STAAS".equals(entity.getServiceName()));
        Assert.assertTrue(CollectionUtils.isNotEmpty(entity.getServiceUsageTypeDiscriminator()));
        int actualUsageDiscriminatorSize = entity.getServiceUsageTypeDiscriminator().size();

        List<ServiceUsageType> listServiceUsageTypes = entity.getServiceUsageTypes();
        junit.framework.Assert.assertNotNull(listServiceUsageTypes);
        ServiceUsageType serviceUsageType = listServiceUsageTypes.get(0);
        junit.framework.Assert.assertNotNull(serviceUsageType);
        junit.framework.Assert.assertNotNull(serviceUsageType.getServiceResourceTypeGeneratedUsages());
        // Only the discriminators of the first usage type are taken here. Their count must differ
        // from the full count, so the service's discriminators must not all belong to that one
        // usage type.
        Set<ServiceDiscriminator> set = entity.getServiceUsageTypeDiscriminator(serviceUsageType);
        junit.framework.Assert.assertNotNull(set);
        int specificUsageDiscriminatorSize = set.size();
        junit.framework.Assert.assertFalse(actualUsageDiscriminatorSize == specificUsageDiscriminatorSize);

        Assert.assertTrue(CollectionUtils.isNotEmpty(entity.getServiceComponentDiscriminator()));
        // If a resource type list or a generated-usage list is empty, the loop makes no assertion
        // for it and the check passes.
        for (ServiceResourceType serviceResourceType : entity.getServiceResourceTypes()) {
            for (ServiceResourceTypeGeneratedUsage serviceResourceTypeGeneratedUsage : serviceResourceType
                    .getServiceResourceGenerate()) {
                junit.framework.Assert.assertNotNull(serviceResourceTypeGeneratedUsage.getServiceUsageType());
            }
        }

    }

    /**
     * Changes only the type, setting it to the value that validateUpdate looks for.
     */
    @Override
    protected void updateEntity(Service entity) throws Exception {
        entity.setType("MyType");
    }

    @Override
    protected void validateUpdate(Service entity) throws Exception {
        Assert.assertTrue("MyType".equals(entity.getType()));
    }

    /**
     * Stored service "6000" must exist in the test data. The entity returned is whatever
     * ConnectorServiceUtils.getService builds from the name that validate expects and this loaded
     * service.
     */
    public Service getEntity() {
        Service existingService = serviceDAO.find("6000");
        // loads the RUNNING_VM resource type of the existing service
        subscriptionService.getResourceType(existingService.getUuid(),
                "RUNNING_VM");
        // initializes the generated usages of the first resource type
        existingService.getServiceResourceTypes().get(0).getServiceResourceGenerate();
        return ConnectorServiceUtils.getService("CARINGO_STAAS", existingService);
    }

    @Test
    public void testGetServiceByUuid() {
        Service service = serviceDAO.getServiceByUuid("b1c9fbb0-8dab-42dc-ae0a-ce13ec84a1e4");
        junit.framework.Assert.assertEquals("b1c9fbb0-8dab-42dc-ae0a-ce13ec84a1e4",
                service.getUuid());
    }

    /**
     * Expects the full list in a fixed order: eight services, with ids 3, 5 and 7000 at positions
     * 0, 2 and 7. Adding a service row to the test data or changing the DAO's ordering breaks it.
     */
    @Test
    public void testGetAllServices() {
        List<Service> service = serviceDAO.getAllServices();
        junit.framework.Assert.assertEquals(8, service.size());
        junit.framework.Assert.assertEquals("3", service.get(0).getId().toString());
        junit.framework.Assert.assertEquals("5", service.get(2).getId().toString());
        junit.framework.Assert.assertEquals("7000", service.get(7).getId().toString());
    }

    /**
     * Expects four services of type "OSS", the first with id 3 and the last with id 5, so this
     * test also depends on the order the DAO returns.
     */
    @Test
    public void testGetServiceByType() {
        List<Service> service = serviceDAO.getServiceByType("OSS");
        junit.framework.Assert.assertEquals(4, service.size());
        junit.framework.Assert.assertEquals("3", service.get(0).getId().toString());
        junit.framework.Assert.assertEquals("5",service.get(3).getId().toString());
    }

    @Test
    public void testGetServiceByServiceName() {
        List<Service> service = serviceDAO.getServiceByServiceName("CloudPlatform");
        junit.framework.Assert.assertEquals("CloudPlatform", service.get(0).getServiceName());
    }

    /**
     * Only the first two results are checked, so the test data must hold at least two IAAS
     * services.
     */
    @Test
    public void testGetAllServicesByCategory() {
        List<Service> service = serviceDAO.getAllServicesByCategory("IAAS");
        junit.framework.Assert.assertEquals("IAAS", service.get(0).getCategory());
        junit.framework.Assert.assertEquals("IAAS", service.get(1).getCategory());
    }

    /**
     * getAllCategories returns plain category strings rather than services: four for "OSS",
     * starting with FRAUD_CONTROL_CREDITCARD and ending with TICKET.
     */
    @Test
    public void testGetAllCategories() {
        List<String> serviceCategories = serviceDAO.getAllCategories("OSS");
        junit.framework.Assert.assertEquals(4, serviceCategories.size());
        junit.framework.Assert.assertEquals("FRAUD_CONTROL_CREDITCARD",serviceCategories.get(0));
        junit.framework.Assert.assertEquals("TICKET",serviceCategories.get(3));
    }

}
