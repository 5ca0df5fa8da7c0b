/*
 * Integration tests for registering connector services, updating them to a new version, and
 * rejecting repeated values of unique instance configuration properties, run against the Spring
 * context and test data of ServiceConnectorMgtTestBase. Registration and update tests first call
 * prepareMock, which starts the BootstrapActivator on a mocked OSGi BundleContext that returns a
 * mocked CloudConnectorFactory for the bean names mystass and OsgiServiceRef1. They then register
 * a service definition XML from the classpath as version 1.3.6 and find the stored row with
 * getSavedService. Update tests then pass a second XML through validateServiceXml as version 1.3.7
 * and look for the new row with getUpdatedService. Instance tests skip the mocks and work on
 * instances 1 and 2 and service 6000, which are already in the test data.
 */
package service;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountControlServiceConfigMetadata;
import com.vmops.model.AccountType;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeUom;
import com.vmops.model.ServiceUsageTypeUomScale;
import com.vmops.model.ServiceVersionInfo;
import com.vmops.persistence.ServiceConfigurationDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.AccountTypeService;
import com.vmops.service.exceptions.DuplicateValueForUniqueServiceConfigException;

import common.ServiceConnectorMgtTestBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.commons.collections.CollectionUtils;
import org.easymock.EasyMock;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;

public class ConnectorServiceTest extends ServiceConnectorMgtTestBase {

	/**
	 * JUnit builds a new test-class object for each test method, so every test gets its own
	 * activator, and prepareMock starts it on a new mock context.
	 */
	private BootstrapActivator bootstrapActivator = new BootstrapActivator();

	@Autowired
	private ConnectorManagementService connectorManagementService;
	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;
	@Autowired
	private ServiceDAO serviceDAO;
	@Autowired
	private ServiceConfigurationDAO serviceConfigurationDAO;
	@Autowired
	private ServiceInstanceDao serviceInstanceDao;
	@Autowired
	private AccountTypeService accountTypeService;

	/**
	 * Resource names are loaded from the classpath root because each use prefixes "/"; the first
	 * is registered as 1.3.6 and the two update files are validated as 1.3.7.
	 */
	private String serviceName = "serviceDefinition.xml";
	private String updateServiceName = "serviceDefinition-update.xml";
	private String updateServiceNameFailed = "serviceDefinition-update-fail.xml";

    /**
     * The helpers run only after registration succeeds, and each checks the 1.3.6 service that
     * getSavedService finds; a ConnectorManagementServiceException from any of them still fails
     * the test because the catch throws it again unchanged.
     */
    @Test
	public void testRegisterServices() throws Exception {

		prepareMock(true, bootstrapActivator);
		testRegister();
		Service service = getSavedService();
		try {
			testGetServiceConfigurationMetaData(service);
			testGetService(service);
			testGetAllServicesByType(service);
			testGetServiceUUIDs();
			testServiceConfigurations(service);
		} catch (ConnectorManagementServiceException e) {
			throw e;
		}
	}

	/**
	 * This call differs from testRegister only in the version argument, 1.1.6 instead of 1.3.6, so
	 * the version alone decides that the response status is FAILURE rather than SUCCESS.
	 */
	@Test
	public void testRegistrationVersionFailure() throws Exception {

		prepareMock(true, bootstrapActivator);
		InputStream fis = this.getClass().getResourceAsStream("/" + serviceName);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.1.6");
		Assert.assertEquals(ServiceResponse.Status.FAILURE, serviceResponse.getStatus());
	}

	/**
	 * CollectionUtils.isNotEmpty is false for null as well as for an empty list, so the DAO must
	 * return at least one configuration row for the service.
	 */
	private void testServiceConfigurations(Service service) {
		List<ServiceConfiguration> list = serviceConfigurationDAO.findByTargetTypeId(service);
		Assert.assertTrue(CollectionUtils.isNotEmpty(list));
	}

	/**
	 * A freshly registered service has had no instances added, so an empty list is expected;
	 * CollectionUtils.isEmpty also accepts a null result.
	 */
	@Test
	public void testgetAllServiceInstances () throws Exception {

		prepareMock(true, bootstrapActivator);
		InputStream fis = this.getClass().getResourceAsStream("/" + serviceName);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.3.6");
		Assert.assertEquals(ServiceResponse.Status.SUCCESS, serviceResponse.getStatus());

		Service service = getSavedService();
		List<BaseConnector> list = connectorManagementService.getAllServiceInstances(service.getUuid());
		Assert.assertTrue(CollectionUtils.isEmpty(list));
	}

	@Test
	public void testAddUpdateInstanceWithDuplicateValueForUniqueConfig() throws Exception{
		// Instances 1 and 2 and service 6000 come from the preloaded test data; all three checks
		// below reuse instance 2's stored values as the duplicates.
		ServiceInstance serviceInstance1 = serviceInstanceDao.resurrect(1L);
		ServiceInstance serviceInstance2 = serviceInstanceDao.resurrect(2L);
		Service service=serviceDAO.resurrect(6000L);

		Map<String, ServiceInstanceConfig> serviceInstanceConfigMap1= new HashMap<String, ServiceInstanceConfig>();
		Map<String , ServiceInstanceConfig> serviceInstanceConfigMap2= new HashMap<String, ServiceInstanceConfig>();


		// Configurations are indexed by name so single properties can be edited; if two entries
		// share a name, HashMap keeps the one that comes last.
		List<ServiceInstanceConfig> instanceConfigs = connectorConfigurationManager.getInstanceConfiguration(serviceInstance1, null);
		for(ServiceInstanceConfig config:instanceConfigs){
			serviceInstanceConfigMap1.put(config.getName(), config);
		}

		instanceConfigs = connectorConfigurationManager.getInstanceConfiguration(serviceInstance2, null);
		for(ServiceInstanceConfig config:instanceConfigs){
			serviceInstanceConfigMap2.put(config.getName(), config);
		}

		// Only the config object from the lookup is changed, and serviceInstance1 itself is what
		// gets passed on, so the expected exception depends on this change reaching updateInstance
		// through that instance.
		serviceInstanceConfigMap1.get("apiProxySuffix").setValue(serviceInstanceConfigMap2.get("apiProxySuffix").getValue());

		ServiceResponse response = new ServiceResponse();

		try {
			// Assert.fail throws an AssertionFailedError, which is an Error and not an Exception,
			// so the catch below cannot swallow it if no exception is thrown.
			connectorManagementService.updateInstance(serviceInstance1, response, null);
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e instanceof DuplicateValueForUniqueServiceConfigException);
		}

		// A new ServiceResponse is made so no status is carried over from the first call; the
		// response must end as FAILURE whether updateInstance returns or throws.
		serviceInstanceConfigMap1.get("apiProxySuffix").setValue("");
		response = new ServiceResponse();

		try {
			connectorManagementService.updateInstance(serviceInstance1, response, null);
			Assert.assertTrue(response.getStatus().equals(ServiceResponse.Status.FAILURE));
		} catch (Exception e) {
			Assert.assertTrue(response.getStatus().equals(ServiceResponse.Status.FAILURE));
		}

		//Test Failure on idential values during Add Instance
		Map<String, ServiceConfigurationMetadata> mapOfServiceMetaData = new HashMap<String, ServiceConfigurationMetadata>();
		// Service 6000's configuration metadata is indexed by name so the new config below can be
		// tied to the apiProxySuffix definition.
		for(ServiceConfigurationMetadata serviceConfigurationMetadata :service.getServiceConfigurationMetadata()){
			mapOfServiceMetaData.put(serviceConfigurationMetadata.getName(), serviceConfigurationMetadata);
		}
		Set<ServiceInstanceConfig> set=new HashSet<ServiceInstanceConfig>();
		// The new, unsaved instance belongs to the same service as instance 2 and carries one
		// apiProxySuffix config holding instance 2's value.
		ServiceInstance serviceInstance=new ServiceInstance();
		serviceInstance.setServiceInstanceConfig(set);
		serviceInstance.setService(serviceInstance2.getService());
		ServiceInstanceConfig serviceInstanceConfig=new ServiceInstanceConfig();
		serviceInstanceConfig.setService(serviceInstance2.getService());
		serviceInstanceConfig.setServiceConfigMetadata(mapOfServiceMetaData.get("apiProxySuffix"));
		serviceInstanceConfig.setServiceInstance(serviceInstance);
		serviceInstanceConfig.setName("apiProxySuffix");
		serviceInstanceConfig.setValue(serviceInstanceConfigMap2.get("apiProxySuffix").getValue());
		serviceInstanceConfig.setServiceInstanceConfigurer(service);

		set.add(serviceInstanceConfig);

		response = new ServiceResponse();
		// Unlike updateInstance above, addInstance is expected to report the duplicate through the
		// response: status FAILURE with the DuplicateValueForUniqueServiceConfigException stored
		// in it.
		connectorManagementService.addInstance(serviceInstance,response,null);
		Assert.assertTrue(response.getStatus().equals(ServiceResponse.Status.FAILURE));
		Assert.assertNotNull(response.getException());
		Assert.assertTrue(response.getException() instanceof DuplicateValueForUniqueServiceConfigException);

		//Test Failure on idential values during Account Service Instance Config
		AccountType type=accountTypeService.locateAccountTypeById("3");
		// Instance 2's defaultNetworkOffering value is copied onto instance 1's config; the call
		// below receives an empty configData map, so the duplicate can only come from the
		// instance's own configs.
		serviceInstanceConfigMap1.get("defaultNetworkOffering").setValue(serviceInstanceConfigMap2.get("defaultNetworkOffering").getValue());
		Map<String , String> configData=new HashMap<String, String>();
		try {
			connectorManagementService.addUpdateAccountControlsForInstance(type, serviceInstance1, false, configData);
			Assert.fail();
		} catch (Exception e) {
			Assert.assertTrue(e instanceof DuplicateValueForUniqueServiceConfigException);
		}

		// The account-control metadata of service 6000 is indexed by name, to provide the
		// defaultNetworkOffering definition for the next instance.
		Map<String, AccountControlServiceConfigMetadata> mapOfServiceAccountMetaData=new HashMap<String, AccountControlServiceConfigMetadata>();
		Set<AccountControlServiceConfigMetadata> metaAccountData=service.getAccountControlServiceConfigMetadata();
		for(AccountControlServiceConfigMetadata serviceConfigurationMetadata :metaAccountData){
			mapOfServiceAccountMetaData.put(serviceConfigurationMetadata.getName(), serviceConfigurationMetadata);
		}


		// The second new instance reuses set, which still holds the apiProxySuffix config added
		// earlier, and then gets a defaultNetworkOffering config with instance 2's value.
		serviceInstance=new ServiceInstance();
		serviceInstance.setServiceInstanceConfig(set);
		serviceInstance.setService(serviceInstance2.getService());
		ServiceInstanceConfig baseServiceInstanceConfig=new ServiceInstanceConfig();
		baseServiceInstanceConfig.setService(service);
		baseServiceInstanceConfig.setServiceConfigMetadata(mapOfServiceAccountMetaData.get("defaultNetworkOffering"));
		baseServiceInstanceConfig.setServiceInstance(serviceInstance);
		baseServiceInstanceConfig.setName("defaultNetworkOffering");
		baseServiceInstanceConfig.setValue(serviceInstanceConfigMap2.get("defaultNetworkOffering").getValue());
		// Here the configurer is the account type, whereas the apiProxySuffix config above used
		// the service.
		baseServiceInstanceConfig.setServiceInstanceConfigurer(type);
		serviceInstance.getServiceInstanceConfig().add(baseServiceInstanceConfig);

		configData=new HashMap<String, String>();
		try{
			// This repeats the account-control check with the flag set to true and the unsaved
			// instance, and again expects the duplicate exception.
			connectorManagementService.addUpdateAccountControlsForInstance(type, serviceInstance, true, configData);
			Assert.fail();
		}catch (Exception e) {
			Assert.assertTrue(e instanceof DuplicateValueForUniqueServiceConfigException);
		}
	}

	@Test
	public void testRefusedAccountControlLeavesInstanceUnchanged() throws Exception {
		// The config count is taken before the call so that a refused update can be shown to add
		// no config to the instance.
		ServiceInstance serviceInstance2 = serviceInstanceDao.find(2L);
		int before = serviceInstance2.getServiceInstanceConfig().size();
		Map<String, String> controls = new HashMap<String, String>();
		controls.put("defaultNetworkOffering", "net1");
		try {
			// Only DuplicateValueForUniqueServiceConfigException is caught, so any other exception
			// fails the test directly.
			connectorManagementService.addUpdateAccountControlsForInstance(accountTypeService.locateAccountTypeById("2"),
					serviceInstance2, true, controls);
			Assert.fail();
		} catch (DuplicateValueForUniqueServiceConfigException e) {
			// Pending changes are flushed before the row count, so a row the refused call had
			// queued would also be counted.
			serviceInstanceDao.flush();
		}
		Assert.assertEquals(before, serviceInstance2.getServiceInstanceConfig().size());
		// Exactly one service_instance_configs row may hold net1 once the refused call is over.
		Assert.assertEquals(1, countRowsInTableWhere("service_instance_configs", "value = 'net1'"));
	}

	@Test
	public void testUpdateRegisterServices() throws Exception {

		// The config-metadata and version-info counts of the 1.3.6 service are recorded first; the
		// 1.3.7 update must make both larger.
		prepareMock(true, bootstrapActivator);
		testRegister();
		Service service = getSavedService();
		int oldSize = service.getServiceConfigurationMetadata().size();
		int oldVersionSize = service.getServiceVersionInfo().size();

		// testUpdateServiceSuccess only prints a ConnectorManagementServiceException, so a failed
		// update shows up here as a null from getUpdatedService and a NullPointerException on the
		// next size call.
		testUpdateServiceSuccess();
		Service updatedService = getUpdatedService();
		int newSize = updatedService.getServiceConfigurationMetadata().size();
		Assert.assertTrue(oldSize < newSize);
		Set<ServiceVersionInfo> info = updatedService.getServiceVersionInfo();
		int newVersionSize = updatedService.getServiceVersionInfo().size();
		Assert.assertTrue(oldVersionSize < newVersionSize);
		System.err.println("..current service is old as updated success..."+updatedService);
		if (info != null) {
			// Every version-info row of the updated service must have status SUCCESS.
			for (ServiceVersionInfo v : info) {
				Assert.assertTrue(ServiceVersionInfo.ServiceVersionStatus.SUCCESS.equals(v
						.getStatus()));
			}
		}
        //Check the new usage types and uoms are there or not.
		boolean foundNewScale = false;
		// foundNewScale is set only for an MB scale under the UOM named Bytes; an MB scale under
		// any other UOM does not count.
		for (ServiceUsageTypeUom uom : updatedService.getServiceUsageTypeUoms()) {
			if("Bytes".equals(uom.getName())){
				for(ServiceUsageTypeUomScale scale:uom.getServiceUsageTypeUomScale()){
					if("MB".equals(scale.getName())){
						foundNewScale = true;
					}
				}

			}
		}
		Assert.assertTrue(foundNewScale);
		boolean foundNewServiceUsageType = false;
		// The usage type ROOT_VOLUME1 must exist; its generated resource usages are only printed,
		// and nothing is asserted about them.
		for(ServiceUsageType usage:updatedService.getServiceUsageTypes()){
			if("ROOT_VOLUME1".equals(usage.getUsageTypeName())){
				foundNewServiceUsageType = true;
				for(ServiceResourceTypeGeneratedUsage resourceTypeUsages:usage.getServiceResourceTypeGeneratedUsages()){
					System.err.println("...Hll.."+resourceTypeUsages);
				}
			}
		}
		Assert.assertTrue(foundNewServiceUsageType);
	}

	@Test
	public void testUpdateRegisterServiceFailed() throws Exception {

		prepareMock(true, bootstrapActivator);
		testRegister();
		Service service = getSavedService();
		int oldServiceConfigCount = service.getServiceConfigurationMetadata().size();
		// The failing XML is validated as 1.3.7; the helper swallows the exception, so the outcome
		// is checked only through the database queries below.
		testUpdateServiceFailed();
		Service updatedService = getUpdatedService();
		// getUpdatedService returns null when no 1.3.7 row exists, which is what this assertion
		// needs.
		Assert.assertTrue(updatedService == null);
		// The 1.3.6 service is queried again after the failed update so its metadata count can be
		// compared with the count taken before.
		service = getSavedService();
		int newServiceConfigCount = service.getServiceConfigurationMetadata()
				.size();

		Set<ServiceVersionInfo> info = service.getServiceVersionInfo();

		
		Assert.assertEquals(newServiceConfigCount, oldServiceConfigCount);

		// A SUCCESS row must be the original 1.3.6 registration with no previous version; any
		// other row must record the attempted step from 1.3.6 to 1.3.7.
		if (info != null) {
			for (ServiceVersionInfo v : info) {
				if (ServiceVersionInfo.ServiceVersionStatus.SUCCESS.equals(v.getStatus())) {
					Assert.assertEquals("1.3.6", v.getCurrentVersion());
					Assert.assertEquals(null, v.getPreviousVersion());
				} else {
					Assert.assertEquals("1.3.7", v.getCurrentVersion());
					Assert.assertEquals("1.3.6", v.getPreviousVersion());
				}

			}
		}
	}

	/**
	 * Registers the base definition as version 1.3.6, the version that getSavedService searches
	 * for, and requires SUCCESS.
	 */
	private void testRegister() {
		InputStream fis = this.getClass().getResourceAsStream("/" + serviceName);
		ServiceResponse serviceResponse = connectorManagementService.register(fis, "CitrixCPDemo", "1.3.6");
		Assert.assertEquals(ServiceResponse.Status.SUCCESS,
				serviceResponse.getStatus());
	}

	/**
	 * The response passed in is never checked, and exceptions are only printed, so callers judge
	 * the update by querying for the 1.3.7 service.
	 */
	private void testUpdateServiceSuccess() {
		InputStream fis = this.getClass().getResourceAsStream(
				"/" + updateServiceName);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "CitrixCPDemo",
					"1.3.7", response);
		} catch (ConnectorManagementServiceException e) {
			System.err.println("..updatesuccess..failed..."+e.getMessage());
		}
	}

	/**
	 * Same as the success helper but with the failing definition; the exception's stack trace is
	 * printed, and nothing is rethrown.
	 */
	private void testUpdateServiceFailed() {
		InputStream fis = this.getClass().getResourceAsStream(
				"/" + updateServiceNameFailed);
		ServiceResponse response = new ServiceResponse();
		try {
			connectorManagementService.validateServiceXml(fis, "CitrixCPDemo",
					"1.3.7", response);
		} catch (ConnectorManagementServiceException e) {
			e.printStackTrace();
			System.err.println("..update..failed...");
		}
	}

	/**
	 * The metadata is looked up by the service's UUID and must be neither null nor empty.
	 */
	private void testGetServiceConfigurationMetaData(Service service)
			throws ConnectorManagementServiceException {
		Set<ServiceConfigurationMetadata> serviceConfiguration = connectorConfigurationManager
				.getServiceConfigurationMetaData(service.getUuid());
		Assert.assertTrue(!CollectionUtils.isEmpty(serviceConfiguration));
	}

	private void testGetService(Service service1)
			throws ConnectorManagementServiceException {
		Service sc = connectorConfigurationManager.getService(service1
				.getUuid());
		Assert.assertNotNull(sc);
	}

	/**
	 * The service type's toString value is the lookup key, and only a non-null result is required,
	 * so an empty list also passes.
	 */
	private void testGetAllServicesByType(Service service1)
			throws ConnectorManagementServiceException {
		List<Service> serv = connectorConfigurationManager
				.getAllServicesByType(service1.getType().toString());
		Assert.assertNotNull(serv);
	}

	/**
	 * At least one service UUID must exist, which holds once testRegisterServices has registered
	 * its service.
	 */
	private void testGetServiceUUIDs() throws ConnectorManagementServiceException {
		List<String> uuid = connectorConfigurationManager.getServiceUUIDs();
		Assert.assertTrue(!CollectionUtils.isEmpty(uuid));
	}

	/**
	 * The criteria match category STAAS, type CLOUD, vendor version 1.3.6 and adapter mystass, the
	 * bean name that prepareMock's mock context answers for; the first match is returned, and an
	 * empty result makes get(0) throw IndexOutOfBoundsException.
	 */
	private Service getSavedService() {
		Map<String, Object> conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("category_eq", "STAAS");
		conditionsMap.put("type_eq", "CLOUD");
		conditionsMap.put("vendorVersion_eq", "1.3.6");
		conditionsMap.put("adapterRef_eq", "mystass");
		List<Service> serviceList = serviceDAO.findByCriteria(null,
				conditionsMap);
		System.out.println("...Retrieved...." + serviceList.get(0));
		return serviceList.get(0);
	}

	/**
	 * Uses the same criteria with version 1.3.7, but returns null instead of failing when nothing
	 * matches, so the update tests can test for absence.
	 */
	private Service getUpdatedService() {

		Map<String, Object> conditionsMap = new HashMap<String, Object>();
		conditionsMap.put("category_eq", "STAAS");
		conditionsMap.put("type_eq", "CLOUD");
		conditionsMap.put("vendorVersion_eq", "1.3.7");
		conditionsMap.put("adapterRef_eq", "mystass");
		List<Service> serviceList = serviceDAO.findByCriteria(null,
				conditionsMap);
		if(CollectionUtils.isNotEmpty(serviceList)){
			System.out.println("...Retrieved...." + serviceList.get(0));
			return serviceList.get(0);
		}
		return null;

	}

	/**
	 * The activator is started on bc while bc is still in record state; it is replayed only at the
	 * end, so the expectations below apply to calls made after prepareMock returns.
	 */
	protected void prepareMock(boolean adaptor,BootstrapActivator bootstrapActivator)
			throws Exception {
		CloudConnector staasConnector = EasyMock
				.createMock(CloudConnector.class);
		ServiceReference mockStaasServiceRef = EasyMock
				.createMock(ServiceReference.class);
		CloudConnectorFactory mockCloudServiceStaasConnector = EasyMock
				.createMock(CloudConnectorFactory.class);
		BundleContext bc = EasyMock.createMock(BundleContext.class);
		bootstrapActivator.start(bc);

		try {
			// Both bean-name filters return the same service reference, and anyTimes allows any
			// number of such lookups, including none; getServiceReferences declares
			// InvalidSyntaxException, which is why the catch is needed.
			EasyMock.expect(
					bc.getServiceReferences(
							"com.citrix.cpbm.platform.spi.CloudConnectorFactory",
							"(org.springframework.osgi.bean.name=mystass)"))
					.andReturn(new ServiceReference[] { mockStaasServiceRef })
					.anyTimes();
			EasyMock.expect(
					bc.getServiceReferences(
							"com.citrix.cpbm.platform.spi.CloudConnectorFactory",
							"(org.springframework.osgi.bean.name=OsgiServiceRef1)"))
					.andReturn(new ServiceReference[] { mockStaasServiceRef })
					.anyTimes();

		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		// The reference reports service id 2 and ranking 1 each time it is asked.
		EasyMock.expect(mockStaasServiceRef.getProperty("service.id"))
				.andReturn(new Long(2)).anyTimes();
		EasyMock.expect(mockStaasServiceRef.getProperty("service.ranking"))
				.andReturn(new Integer(1)).anyTimes();
		// The context hands out the mocked factory, and the factory's initialize returns the
		// staasConnector mock for any ServiceInstanceConfiguration.
		EasyMock.expect(bc.getService(mockStaasServiceRef))
				.andReturn(mockCloudServiceStaasConnector).anyTimes();
		EasyMock.expect(
				mockCloudServiceStaasConnector
						.initialize(EasyMock
								.anyObject(ServiceInstanceConfiguration.class)))
				.andReturn(staasConnector).anyTimes();
		// After replay, these three mocks answer only the recorded calls, and any other call on
		// them fails with an AssertionError.
		EasyMock.replay(mockStaasServiceRef);
		EasyMock.replay(mockCloudServiceStaasConnector);
		EasyMock.replay(bc);
	}
}
