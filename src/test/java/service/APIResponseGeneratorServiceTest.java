/*
 * Exercises the JSON and XML API response generators on the same domain objects and checks that
 * both produce the same values. Each test maps an entity or list, reads a property from the JSON
 * by first turning it into a bean and following a dotted path under the root key, then reads the
 * XML back into a JSONObject and a bean and compares. The expand strings control which
 * associations appear, so tests vary them from blank to comma-separated to nested paths. Helpers
 * at the end wrap nested property lookups and turn any lookup failure into ApiException.
 */
package service;

import com.vmops.internal.service.APIResponseGeneratorService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.service.TenantService;
import com.vmops.service.exceptions.api.ApiException;

import common.ServiceTestsBase;

import java.util.List;

import javax.annotation.Resource;

import junit.framework.Assert;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class APIResponseGeneratorServiceTest extends ServiceTestsBase {

	@Resource(name = "xmlApiResponseGeneratorService")
	private APIResponseGeneratorService xmlApiResponseGeneratorService;

	@Resource(name = "jsonApiResponseGeneratorService")
	private APIResponseGeneratorService jsonApiResponseGeneratorService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private AccountStatementDAO accountStatementDAO;
	
	@Autowired
	private SubscriptionService subscriptionService;
	
	/**
	 * The test passes only if a JSONException escapes from the body; statements after the one that
	 * throws do not run.
	 */
	@Test(expected = JSONException.class)
	public void testBrowseNullObject() {
		Tenant t = null;
		String response = jsonApiResponseGeneratorService.mapObject(t, "xyz", -1, new String[] {""});
		JSONObject dummyObj = new JSONObject();
		Assert.assertEquals(dummyObj.toString(), response);

		String xmlResponse = xmlApiResponseGeneratorService.mapObject(t, "xyz", -1, new String[] {""});
		XMLSerializer xmls = new XMLSerializer();
		JSONObject json = (JSONObject) xmls.read(xmlResponse);
	}

	@Test
	public void TestBrowseObjectBlankExpandString() {
		Tenant tenant = super.getDefaultTenant();
		// test JSON response mapper
		String response = jsonApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "" });
		// Values are read by first stepping into the root key, here account for a Tenant, and then
		// following the property path.
		String uuid = (String) getObjectValueFromJsonString(response, "account", "uuid");
		String expected = "dfc84388-d44d-4d8e-9d6a-a62c1c16b7e4";
		Assert.assertEquals(expected, uuid);
		// test xml response mapper
		String xmlResponse = xmlApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "" });
		XMLSerializer xmls = new XMLSerializer();
		// XMLSerializer.read drops the root element, so on the XML side properties are looked up
		// directly, e.g. uuid rather than account.uuid.
		JSONObject json = (JSONObject) xmls.read(xmlResponse);
		Object bean = JSONObject.toBean(json);
		Assert.assertTrue(expected.equals(getPropertyValueForAObject(bean, "uuid")));
	}

	@Test
	public void TestBrowseObjectSingleExpandString() {
		Tenant tenant = super.getDefaultTenant();
		// Expanding accountType makes its nested credit exposure list appear in the output; the
		// test expects it non-empty.
		String response = jsonApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "accountType" });
		List<?> creditExposureList = (List<?>) getObjectValueFromJsonString(response, "account",
				"accountType.accountTypeCreditExposureList");
		Assert.assertTrue(CollectionUtils.isNotEmpty(creditExposureList));
		// test xml response mapper
		String xmlResponse = xmlApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "accountType" });
		XMLSerializer xmls = new XMLSerializer();
		JSONObject json = (JSONObject) xmls.read(xmlResponse);
		Assert.assertTrue(json.toString().contains(tenant.getUuid()));
		Object bean = JSONObject.toBean(json);
		// The XML value is compared with the first element of the JSON list, so the test expects
		// the XML form to yield that element itself rather than a one-element list.
		Assert.assertEquals(creditExposureList.get(0),
				getPropertyValueForAObject(bean, "accountType.accountTypeCreditExposureList"));
	}

	@Test
	public void TestBrowseObjectTwoExpandString() {
		Tenant tenant = super.getDefaultTenant();
		// Two associations are expanded with one comma-separated string in a single array element,
		// not two elements.
		String response = jsonApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "accountType,address" });
		String street1 = (String) getObjectValueFromJsonString(response, "account", "address.street1");
		Assert.assertEquals("vpo soda", street1);
		// test xml response mapper
		String xmlResponse = xmlApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "accountType,address" });
		XMLSerializer xmls = new XMLSerializer();
		JSONObject json = (JSONObject) xmls.read(xmlResponse);
		Assert.assertTrue(json.toString().contains(tenant.getUuid()));
		Object bean = JSONObject.toBean(json);
		Assert.assertEquals(street1, getPropertyValueForAObject(bean, "address.street1"));
	}

	@Test
	public void TestBrowseObjectNestedExpandString() {
		Tenant tenant = super.getDefaultTenant();
		String response = jsonApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "accountType,owner.address" });
		String street1 = (String) getObjectValueFromJsonString(response, "account",
				"owner.address.street1");
		Assert.assertEquals("vpo soda", street1);
		// test xml response mapper
		String xmlResponse = xmlApiResponseGeneratorService.mapObject(tenant, tenant.getClass()
				.getCanonicalName(), -1, new String[] { "accountType,owner.address" });
		XMLSerializer xmls = new XMLSerializer();
		JSONObject json = (JSONObject) xmls.read(xmlResponse);
		Assert.assertTrue(json.toString().contains(tenant.getUuid()));
		Object bean = JSONObject.toBean(json);
		Assert.assertEquals(street1, getPropertyValueForAObject(bean, "owner.address.street1"));
	}

	@Test
	public void TestBrowseObjectListModel() {
		// The test expects exactly two tenants back from this call, which the assertions below
		// depend on.
		List<Tenant> tenantList = tenantService.list(1, 2, null, null, true, null, null, null,
				null, null, null, null, null);
		// A list is mapped under the Tenant class name, and its output sits under the accountList
		// key.
		String response = jsonApiResponseGeneratorService.mapObject(tenantList, Tenant.class
				.getCanonicalName(), -1, new String[] { "" });
		List jsonAccounts = getObjectValueFromAListOfJsonStringObjects(response, "accountList");
		Assert.assertTrue(CollectionUtils.isNotEmpty(jsonAccounts));
		Assert.assertEquals(2, jsonAccounts.size());
		// test xml response mapper
		String xmlResponse = xmlApiResponseGeneratorService.mapObject(tenantList, Tenant.class
				.getCanonicalName(), -1, new String[] { "" });
		XMLSerializer xmls = new XMLSerializer();
		JSONObject json = (JSONObject) xmls.read(xmlResponse);
		Object bean = JSONObject.toBean(json);
		List xmlAccounts = (List) getPropertyValueForAObject(bean, "accountList");
		Assert.assertTrue(CollectionUtils.isNotEmpty(xmlAccounts));
		// The XML mapping must yield as many accounts as the JSON one, two here.
		Assert.assertEquals(jsonAccounts.size(), xmlAccounts.size());
	}
	
	@Test
	public void testBrowseObjectAccountStatement() throws org.codehaus.jettison.json.JSONException {
		AccountStatement accountStatement = accountStatementDAO.find(41000L);
		Assert.assertNotNull(accountStatement);
		String response = jsonApiResponseGeneratorService.mapObject(accountStatement,accountStatement.getClass().getCanonicalName(),-1,new String[] {""});
		Assert.assertNotNull(response);
		//Test case for JSON response
		org.codehaus.jettison.json.JSONObject object  = new org.codehaus.jettison.json.JSONObject(response);
		// The nested accountStatement value is turned back into text and parsed again to reach its
		// fields.
		org.codehaus.jettison.json.JSONObject object2 = new org.codehaus.jettison.json.JSONObject(object.get("accountStatement").toString());
		Assert.assertEquals("6d30f94b-a715-4baf-915a-eb4145b3cbda", object2.get("uuid"));
		Assert.assertEquals("POSTED", object2.get("state"));
        // test xml response mapper
        String xmlResponse = xmlApiResponseGeneratorService.mapObject(accountStatement, accountStatement.getClass()
                .getCanonicalName(), -1, new String[] { "" });
        Assert.assertNotNull(xmlResponse);
        XMLSerializer xmls = new XMLSerializer();
        JSONObject json = (JSONObject) xmls.read(xmlResponse);
        Object bean = JSONObject.toBean(json);
        Assert.assertTrue("6d30f94b-a715-4baf-915a-eb4145b3cbda".equals(getPropertyValueForAObject(bean, "uuid")));
        Assert.assertTrue("POSTED".equals(getPropertyValueForAObject(bean, "state")));
	}

	@Test
	public void testConfigDataJsonProperties(){

		// The subscription is saved with JSON text in its configuration data and then reloaded, so
		// the mapping works on what was stored.
		Subscription subscription = subscriptionService.locateSubscriptionById(1L);
		String configData = "{\"username\":\"cpbm\",\"account\":\"exampleco\"}";

		subscription.setConfigurationData(configData);
		subscriptionService.updateSubscription(subscription);

		subscription = subscriptionService.locateSubscriptionById(1L);
		String response = jsonApiResponseGeneratorService.mapObject(subscription, Subscription.class
				.getCanonicalName(), -1, new String[] { "" });
		// The test expects the JSON mapper to emit configuration data as a nested object, which is
		// why configurationData.username resolves.
		String userName = (String) getObjectValueFromJsonString(response, "subscription", "configurationData.username");
		Assert.assertEquals("cpbm", userName);

		// The XML mapping of the same subscription only has to complete without throwing.
		response = xmlApiResponseGeneratorService.mapObject(subscription, Subscription.class
				.getCanonicalName(), -1, new String[] { "" });
	}

	@Test
	public void testTextThatOnlyLooksLikeJson() {
		Tenant tenant = super.getDefaultTenant();
		// A memo wrapped in braces is not valid JSON, so unlike configuration data it must come
		// out as a plain string, unchanged.
		tenant.setMemo("{see ticket 42}");
		String response = jsonApiResponseGeneratorService.mapObject(tenant, Tenant.class.getCanonicalName(), -1,
				new String[] { "" });
		Assert.assertEquals("{see ticket 42}", getObjectValueFromJsonString(response, "account", "memo"));
		String xmlResponse = xmlApiResponseGeneratorService.mapObject(tenant, Tenant.class.getCanonicalName(), -1,
				new String[] { "" });
		Assert.assertTrue(xmlResponse.contains("{see ticket 42}"));
	}

	/**
	 * Looks up a property on one element of a named list in the JSON; a missing key, a bad index
	 * or a failed lookup all surface as ApiException with the cause kept.
	 */
	public Object getObjectValueFromAListOfJsonStringObjects(String createdAccountJsonString,
			String jsonListName, String property, int index) {
		JSONObject json = (JSONObject) JSONSerializer.toJSON(createdAccountJsonString);
		Object bean = JSONObject.toBean(json);
		try {
			List<?> list = (List<?>) PropertyUtils.getNestedProperty(bean, jsonListName);
			Object accountObject = list.get(index);
			return PropertyUtils.getNestedProperty(accountObject, property);
		} catch (Exception e) {
			throw new ApiException("Failed", e);
		}
	}

	/**
	 * Returns the whole named list from the JSON, e.g. accountList for a mapped tenant list; a
	 * lookup failure becomes ApiException.
	 */
	public List getObjectValueFromAListOfJsonStringObjects(String createdAccountJsonString,
			String jsonListName) {
		JSONObject json = (JSONObject) JSONSerializer.toJSON(createdAccountJsonString);
		Object bean = JSONObject.toBean(json);
		try {
			return (List) PropertyUtils.getNestedProperty(bean, jsonListName);
		} catch (Exception e) {
			throw new ApiException("Failed", e);
		}
	}

	/**
	 * Two-step lookup: the root key first, then a dotted path from there, so (account,
	 * address.street1) reads account, then address, then street1.
	 */
	public Object getObjectValueFromJsonString(String createdAccountJsonString, String jsonName,
			String property) {
		JSONObject json = (JSONObject) JSONSerializer.toJSON(createdAccountJsonString);
		Object bean = JSONObject.toBean(json);
		try {
			Object targetObject = PropertyUtils.getNestedProperty(bean, jsonName);
			return PropertyUtils.getNestedProperty(targetObject, property);
		} catch (Exception e) {
			throw new ApiException("Failed", e);
		}
	}

	/**
	 * Dotted-path lookup on a bean already built from XML, with any failure rethrown as
	 * ApiException.
	 */
	public Object getPropertyValueForAObject(Object bean, String property) {
		try {
			return PropertyUtils.getNestedProperty(bean, property);
		} catch (Exception e) {
			throw new ApiException("Failed", e);
		}
	}

}
