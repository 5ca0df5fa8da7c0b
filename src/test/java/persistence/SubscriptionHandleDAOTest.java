/*
 * Plugs SubscriptionHandle into the DAOTestBase persistence round trip by overriding its create,
 * copy, update and validate hooks. The base receives the handle DAO in init. createEntity first
 * saves and flushes the records a handle hangs off: a fresh tenant and user, a product bundle
 * bound to service instance 1, and a subscription. Expected values pass through the inherited
 * closure map. The create and update hooks write to it, and validate and validateUpdate read it
 * back.
 */
package persistence;

import com.vmops.model.Catalog;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.AccountTypeDAO;
import com.vmops.persistence.CatalogDAO;
import com.vmops.persistence.ProductBundleDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.persistence.SubscriptionHandleDAO;

import java.util.Date;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.springframework.beans.factory.annotation.Autowired;

public class SubscriptionHandleDAOTest extends DAOTestBase<SubscriptionHandle>{

    @Autowired private SubscriptionHandleDAO dao;
    @Autowired private AccountTypeDAO accountTypeDAO;
    @Autowired private SubscriptionDAO subscriptionDAO;
    @Autowired private CatalogDAO catalogDAO;
    @Autowired private ProductBundleDAO productBundleDAO;
    @Autowired private ServiceInstanceDao serviceInstanceDao;
    
    /**
     * Runs after autowiring, so dao is already injected when it is handed to the base class.
     */
    @PostConstruct
    public void init(){
        this.setDao(dao);
    }
    
    @Override
    protected SubscriptionHandle copyEntity(SubscriptionHandle entity) throws Exception {
        // Builds a new handle from the same subscription, resource fields and creator, without
        // carrying over the id or the active flag.
        return new SubscriptionHandle(entity.getSubscription(),
                entity.getResourceHandle(),
                entity.getServiceInstanceUuid(),
                entity.getResourceTypeName(),
                entity.getCreatedBy());
    }

    @Override
    protected SubscriptionHandle createEntity() throws Exception {
        // Assumes a service instance with id 1 already exists in the test database.
        ServiceInstance serviceInstance = serviceInstanceDao.find(Long.valueOf(1L));
        Tenant tenant = createTestTenant(accountTypeDAO.getDefaultRegistrationAccountType());
        User user = createTestUserInTenant(tenant);
        Catalog catalog = new Catalog("test", "test", new Date(), new Date(), user);
        catalogDAO.save(catalog);
        catalogDAO.flush();
        
        ProductBundle productBundle = new ProductBundle("Test" , "test", "", new Date(), new Date(), user);
        productBundle.setServiceInstanceId(serviceInstance);
        productBundleDAO.save(productBundle);
        // Flushing here writes the bundle before the subscription that references it is saved.
        productBundleDAO.flush();
        
        Subscription subscription= new Subscription(productBundle, 1, 1, true, tenant, new Date(), user); 
        subscription.setUser(user);
        subscription.setServiceInstance(serviceInstance);
        subscriptionDAO.save(subscription);
        subscriptionDAO.flush();
        
        // Random ints fill the resource handle, service instance UUID and resource type name, in
        // the same order copyEntity passes them.
        SubscriptionHandle subscriptionHandle= 
            new SubscriptionHandle(subscription
            , String.valueOf(random.nextInt())
            , String.valueOf(random.nextInt())
            , String.valueOf(random.nextInt())
            , user
            );
        closure.put("subscription", subscriptionHandle.getSubscription());
        // Records whatever active value the constructor set, so validate checks the default rather
        // than a hard-coded value.
        closure.put("active", subscriptionHandle.isActive());
        return subscriptionHandle;
    }
    
    @Override
    protected void updateEntity(SubscriptionHandle entity) throws Exception {
        entity.setActive(false);
        // Overwrites the expected flag, so validateUpdate requires the saved handle to come back
        // inactive.
        closure.put("active", entity.isActive());
    }
    
    @Override
    protected void validate(SubscriptionHandle entity) throws Exception {
        Assert.assertEquals(closure.get("subscription"), entity.getSubscription()); 
        Assert.assertEquals(closure.get("active"), entity.isActive());
        Assert.assertNotNull(entity.getId());
    }

    @Override
    protected void validateUpdate(SubscriptionHandle entity) throws Exception {
        Assert.assertEquals(closure.get("subscription"), entity.getSubscription());
        Assert.assertEquals(closure.get("active"), entity.isActive());
        Assert.assertNotNull(entity.getId());
    }

}
