/*
 * Stands in for the connector management service in tests. Connector lookups are answered from
 * in-memory maps of mock cloud and OSS instances held by an injected utility object. Service
 * instance records and quick products go through the real DAOs and product service. Registration,
 * validation, versioning and loading methods do nothing or return null. setMockUtils must be
 * called before any connector lookup.
 */
package common;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountType;
import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.Service;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceVersionInfo;
import com.vmops.persistence.ProductDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.APIRegistryService;
import com.vmops.service.ProductService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.DuplicateValueForUniqueServiceConfigException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.bind.JAXBContext;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;

public class MockConnectorManagementServiceImpl implements ConnectorManagementService {
    /**
     * Holds the maps of mock cloud instances, keyed by instance UUID, and mock OSS instances,
     * keyed by category. It is not injected, so it stays null until setMockUtils is called.
     */
    private MockConnectorUtilService mockUtils;
    @Resource(name = "messageSource")
    private MessageSource messagesource;

    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManagerService;

    @Autowired
    private ServiceInstanceDao serviceInstanceDAO;

    @Autowired
    ServiceDAO serviceDAO;

    @Autowired
    TenantService tenantService;

    @Autowired
    UserService userService;

    @Autowired
    ProductService productService;

    @Autowired
    protected APIRegistryService apiRegistryService;

    @Autowired
    ProductDAO productDAO;

    /**
     * Used as the prefix of the error string returned by saveServiceType.
     */
    private static String ERROR_INVALID_DATA_TO_DAO = "Invalid Data-";

    private static Logger logger = Logger.getLogger(MockConnectorManagementServiceImpl.class);

    public ServiceResponse register(String serviceXml, String bundelSymboliName, String bundleVersion) {
        return null;
    }

    @Override
    public ServiceResponse register(InputStream xmlInputStream, String bundelSymboliName, String bundleVersion) {
        return null;
    }

    /**
     * The response is marked FAILURE first and SUCCESS only at the end. If the save or any product
     * creation throws, the caller sees FAILURE.
     */
    @Override
    public void addInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws Exception {
        response.setStatus(ServiceResponse.Status.FAILURE);
        serviceInstanceDAO.save(serviceInstance);
        // Creating quick products

        if (quickProductList != null) {
            // Each map must hold "product", "mediationRule" and "productCharges". The mediation
            // rule becomes a one-element JSON array holding the usage type id as a string and the
            // operator. Its conversion factor is passed separately, and the product is created
            // under this instance's UUID and its category id.
            for (HashMap<String, Object> productMap : quickProductList) {
                Product quickProduct = (Product) productMap.get("product");
                quickProduct.setServiceInstance(serviceInstance);
                MediationRule mediationRule = (MediationRule) productMap.get("mediationRule");
                JSONArray mediationRuleArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("usageTypeId", mediationRule.getServiceUsageType().getId().toString());
                object.put("operator", mediationRule.getOperator());
                mediationRuleArray.put(object);
                productService.createProduct(quickProduct, serviceInstance.getUuid(), quickProduct.getCategory().getId()
                        .toString(), (List) productMap.get("productCharges"), false, mediationRule
                        .getConversionFactor(), mediationRuleArray);
            }
        }
        response.setStatus(ServiceResponse.Status.SUCCESS);

    }

    /**
     * Asks the configuration manager for the instance UUIDs of the service and keeps only those
     * with a mock in the cloud map. For example, three UUIDs with one mock registered give a
     * one-element list.
     */
    @Override
    public List<BaseConnector> getAllServiceInstances(String serviceUUID) {
        List<String> instanceUUID = connectorConfigurationManagerService.getServiceInstanceUUID(serviceUUID);
        List<BaseConnector> csInstanceList = new ArrayList<BaseConnector>(instanceUUID.size());
        for (String sinstanceUUID : instanceUUID) {
            MockCloudInstance csInst = mockUtils.getCloudTypeServiceInstanceMap().get(
                    sinstanceUUID);
            if (csInst != null) {
                csInstanceList.add(csInst.getCloudConnector());
            }
        }
        return csInstanceList;
    }

    @Override
    public List<BaseConnector> getAllServiceInstances(Service service) {
        // Delegates by the service's UUID.
        return getAllServiceInstances(service.getUuid());
    }

    @Override
    public BaseConnector getServiceInstance(String serviceInstanceUUID) {

        MockCloudInstance csInst = mockUtils.getCloudTypeServiceInstanceMap().get(
                serviceInstanceUUID);
        if (csInst == null)
            return null;
        return csInst.getCloudConnector();

    }

    /**
     * The OSS map is keyed by the connector type's string form, so a mock must be registered under
     * exactly that text to be found.
     */
    @Override
    public BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType serviceCategory) {
        MockOSSInstance ossInst = mockUtils.getOssTypeServiceInstanceMap().get(
                serviceCategory.toString());
        if (ossInst == null)
            return null;
        return ossInst.getConnector();
    }

    @Override
    @Transactional
    public List<ServiceInstance> getCloudTypeServiceInstances() {
        // This one reads the database rather than the mock map, so it lists instances that may
        // have no mock connector.
        return serviceInstanceDAO.getServiceInstanceByType("CLOUD");
    }

    public List<ServiceInstance> getAllServiceInstances(String category, String type) {
        return serviceInstanceDAO.getAllServiceInstances(category, type);
    }

    @Override
    public String validateServiceXml(InputStream xmlInputStream, String bundelSymboliName, String bundleVersion,
            ServiceResponse response) throws ConnectorManagementServiceException {
        return null;
    }

    /**
     * Follows the same FAILURE-then-SUCCESS pattern as addInstance but merges the instance instead
     * of saving it. It also creates the quick products again as new products.
     */
    @Override
    public void updateInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) {
        response.setStatus(ServiceResponse.Status.FAILURE);
        serviceInstanceDAO.merge(serviceInstance);
        if (quickProductList != null) {
            for (HashMap<String, Object> productMap : quickProductList) {
                Product quickProduct = (Product) productMap.get("product");
                quickProduct.setServiceInstance(serviceInstance);
                MediationRule mediationRule = (MediationRule) productMap.get("mediationRule");
                JSONArray mediationRuleArray = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("usageTypeId", mediationRule.getServiceUsageType().getId().toString());
                object.put("operator", mediationRule.getOperator());
                mediationRuleArray.put(object);
                productService.createProduct(quickProduct, serviceInstance.getUuid(), quickProduct.getCategory().getId()
                        .toString(), (List) productMap.get("productCharges"), false, mediationRule
                        .getConversionFactor(), mediationRuleArray);
            }
        }
        response.setStatus(ServiceResponse.Status.SUCCESS);
    }

    public void enableDisableOSS(String category, boolean enable) {
    }

    /**
     * On null input, nothing is saved and the method returns the prefix followed by
     * "serviceType=null"; otherwise it saves and returns "SUCCESS".
     */
    public String saveServiceType(Service cpservice) {
        if (cpservice == null)
            return ERROR_INVALID_DATA_TO_DAO + "serviceType=" + cpservice;
        serviceDAO.save(cpservice);
        return "SUCCESS";
    }

    public MockConnectorUtilService getMockUtils() {
        return mockUtils;
    }

    public void setMockUtils(MockConnectorUtilService mockUtils) {
        this.mockUtils = mockUtils;
    }

    public List<ServiceInstance> getServiceInstanceByCategory(String category) {
        return null;
    }

    @Override
    public List<ServiceInstance> getOSSTypeServiceInstances() {
        return serviceInstanceDAO.getServiceInstanceByType("OSS");
    }

    public void loadConnectorsToSystem() {

    }

    /**
     * Ignores the account type, the add flag and the map, and only pushes the instance to the
     * configuration manager; the result is always true.
     */
    @Override
    public boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance,
            boolean add, Map<String, String> map) throws DuplicateValueForUniqueServiceConfigException {
        connectorConfigurationManagerService.updateServiceInstance(serviceInstance);
        return true;
    }

    /**
     * Builds a new context on each call and swallows any failure, returning null.
     */
    public JAXBContext getJc() {
        try {
            return JAXBContext.newInstance(BootstrapServiceXmlBean.class);
        } catch (Exception e) {
            return null;
        }
    }

    public void createServiceVersion(Service service, BootstrapServiceXmlBean bootStrapServXmlBean,
            String currentVersion, String previousVersion, List<String> changelogList,
            ServiceVersionInfo.ServiceVersionStatus status) {

    }

    public void createServiceVersion(Service service, InputStream inputStream, String currentVersion,
            String previousVersion, List<String> changelogList, ServiceVersionInfo.ServiceVersionStatus status) {

    }

    public ServiceInstance getInstance(String instanceUUID) {
        return serviceInstanceDAO.getServiceInstance(instanceUUID);
    }

    public void saveServiceInstance(ServiceInstance serviceInstance) {
        serviceInstanceDAO.save(serviceInstance);

    }

    /**
     * There is no enabled-service filtering; this returns the same as getServiceInstance.
     */
    public BaseConnector getServiceInstanceForEnabledServices(String serviceInstanceUUID) {
        return getServiceInstance(serviceInstanceUUID);
    }

	/**
	 * Reads the instance's category from the database, then uses it as the key into the OSS mock
	 * map. It returns null when the category or the mock is missing.
	 */
	@Override
	public BaseConnector getOSSServiceInstance(String instanceUUID) {
		
		String category = serviceInstanceDAO.getServiceInstance(
				instanceUUID).getCategory();
    	if (category == null)
			return null;
    	MockOSSInstance ossInst = mockUtils.getOssTypeServiceInstanceMap().get(
                category);
        if (ossInst == null)
            return null;
        return ossInst.getConnector();
	}
}
