/*
 * Two paths run through the class. Descriptor installation goes from register or
 * validateServiceXml to install, which parses and checks the XML. It then creates a service, or
 * updates the one with the same name by adding only what is new (addDefinitions) and overwriting
 * its settings (saveSettings). Instance changes go from addInstance, updateInstance or
 * addUpdateAccountControlsForInstance through checkConfigs, which enforces required and unique
 * configuration values. Connectors are made lazily by makeConnector and kept in the connectors map
 * by instance uuid; updateInstance and a changing addUpdateAccountControlsForInstance remove the
 * entry so that a fresh connector is built on the next lookup.
 */
package com.citrix.cpbm.platform.admin.service.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.BootstrapServiceXmlBean;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountControlServiceConfigMetadata;
import com.vmops.model.AccountType;
import com.vmops.model.BaseServiceConfigurationMetadata;
import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceUsageType;
import com.vmops.model.ServiceUsageTypeUom;
import com.vmops.model.ServiceUsageTypeUomScale;
import com.vmops.model.ServiceVersionInfo;
import com.vmops.model.ServiceVersionInfo.ServiceVersionStatus;
import com.vmops.persistence.ServiceConfigurationDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceConfigurationDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.ProductService;
import com.vmops.service.exceptions.DuplicateValueForUniqueServiceConfigException;

/**
 * The portal's connector management (bean connectorManagementService of
 * applicationContext-connector-mgt.xml). Services are registered from the descriptors of connector
 * bundles (see BootstrapServiceXmlBean) and identified by their name; a newer descriptor of a
 * registered service may only add to it. The connector of an instance is made by the factory that
 * the service's bundle registers in the OSGi service registry under the service's adapterRef.
 */
@Transactional
public class ConnectorManagementServiceImpl implements ConnectorManagementService {

    /**
     * Only warnings are logged: a refused descriptor in register and an unparsable adapterRef
     * filter in makeConnector.
     */
    private static final Logger logger = Logger.getLogger(ConnectorManagementServiceImpl.class);

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

    @Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;

    /**
     * Used to merge updated instances and to list the configurations and instance uuids of
     * instances and services.
     */
    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    private ProductService productService;

    /**
     * Built once for BootstrapServiceXmlBean; a JAXBContext may be shared across threads, while
     * parse creates a new Unmarshaller for each call because unmarshallers may not be shared.
     */
    private final JAXBContext jaxbContext;

    /** The connectors made so far, by instance uuid. */
    private final Map<String, BaseConnector> connectors = new ConcurrentHashMap<String, BaseConnector>();

    /**
     * A JAXBException here fails the bean at construction instead of at the first registration.
     */
    public ConnectorManagementServiceImpl() throws JAXBException {
        jaxbContext = JAXBContext.newInstance(BootstrapServiceXmlBean.class);
    }

    @Override
    public ServiceResponse register(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion) {
        ServiceResponse response = new ServiceResponse();
        // Unlike validateServiceXml, a refusal is not thrown: install has already put FAILURE and
        // the exception on the response, so the caller reads the outcome from it. Runtime
        // exceptions still escape, with the response left at FAILURE.
        try {
            install(xmlInputStream, bundleSymbolicName, bundleVersion, response);
        } catch (ConnectorManagementServiceException e) {
            logger.warn(e.getMessage());
        }
        return response;
    }

    /** Returns the uuid of the registered service. */
    @Override
    public String validateServiceXml(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion,
            ServiceResponse response) throws ConnectorManagementServiceException {
        // For a descriptor of the installed version, update returns the service untouched, so this
        // call only checks the XML and yields the existing uuid.
        return install(xmlInputStream, bundleSymbolicName, bundleVersion, response).getUuid();
    }

    /**
     * Registers the descriptor's service, or updates the registered one to a newer descriptor. A
     * refusal is put on the response and thrown; a refused update leaves the service as it was but
     * for a FAILURE version record.
     */
    private Service install(InputStream xmlInputStream, String bundleSymbolicName, String bundleVersion,
            ServiceResponse response) throws ConnectorManagementServiceException {
        // FAILURE is set first, so any exit other than the SUCCESS below, including runtime
        // exceptions from parsing or the DAOs, leaves the response at FAILURE.
        response.setStatus(ServiceResponse.Status.FAILURE);
        try {
            BootstrapServiceXmlBean descriptor = parse(xmlInputStream, bundleSymbolicName);
            // The descriptor's version must equal the bundle's part by part: "2.1" matches bundle
            // "2.1.0" because missing parts count as 0, but "2.1" inside bundle "2.2" is refused
            // before any lookup; a null bundleVersion counts as all zeros.
            if (compareVersions(descriptor.getVersion(), bundleVersion) != 0) {
                throw new ConnectorManagementServiceException("Bundle " + bundleSymbolicName + " " + bundleVersion
                        + " holds the descriptor of version " + descriptor.getVersion());
            }
            // Services are matched by name; if several are registered under it, only the first one
            // returned is updated.
            List<Service> registered = serviceDAO.getServiceByServiceName(descriptor.getName());
            Service service = registered.isEmpty() ? create(descriptor) : update(registered.get(0), descriptor);
            response.setStatus(ServiceResponse.Status.SUCCESS);
            return service;
        } catch (ConnectorManagementServiceException e) {
            // The same exception object is recorded on the response and rethrown, so the response
            // and the caller report the same message.
            response.setException(e);
            throw e;
        }
    }

    private BootstrapServiceXmlBean parse(InputStream xmlInputStream, String bundleSymbolicName)
            throws ConnectorManagementServiceException {
        BootstrapServiceXmlBean descriptor;
        try {
            // The caller keeps ownership of the stream, which JAXB reads and which is not closed
            // here.
            descriptor = (BootstrapServiceXmlBean) jaxbContext.createUnmarshaller().unmarshal(xmlInputStream);
        } catch (JAXBException e) {
            throw new ConnectorManagementServiceException("The descriptor of bundle " + bundleSymbolicName
                    + " cannot be read", e);
        }
        // Blank covers null, empty and whitespace only, so a name of "  " is refused just like a
        // missing one.
        if (StringUtils.isBlank(descriptor.getName()) || StringUtils.isBlank(descriptor.getType())
                || StringUtils.isBlank(descriptor.getCategory()) || StringUtils.isBlank(descriptor.getAdapterRef())
                || StringUtils.isBlank(descriptor.getVersion())) {
            throw new ConnectorManagementServiceException("The descriptor of bundle " + bundleSymbolicName
                    + " lacks the name, type, category, adapterRef or version of the service");
        }
        // Units are collected before usage types are checked, so their order in the XML does not
        // matter; this check is what lets addDefinitions find a unit for every usage type it adds.
        Set<String> units = new HashSet<String>();
        for (BootstrapServiceXmlBean.Unit unit : descriptor.getUnits()) {
            units.add(unit.getName());
        }
        for (BootstrapServiceXmlBean.UsageType usageType : descriptor.getUsageTypes()) {
            if (!units.contains(usageType.getUnit())) {
                throw new ConnectorManagementServiceException("The usage type " + usageType.getName()
                        + " of bundle " + bundleSymbolicName + " is measured in an undeclared unit");
            }
        }
        return descriptor;
    }

    /**
     * Builds a new service from the descriptor. Because declared texts are deduplicated, an item
     * repeated within the descriptor is added once. The service is saved before saveSettings,
     * which queries and saves ServiceConfiguration rows that refer to it.
     */
    private Service create(BootstrapServiceXmlBean descriptor) {
        Service service = new Service();
        service.setServiceName(descriptor.getName());
        service.setType(descriptor.getType());
        service.setCategory(descriptor.getCategory());
        service.setAdapterRef(descriptor.getAdapterRef());
        service.setVendorVersion(descriptor.getVersion());
        addDefinitions(service, descriptor);
        // The SUCCESS record has no previous version (null) and is not kept in a variable, so it
        // can reach the service only through what its constructor does with the service passed to
        // it.
        new ServiceVersionInfo(service, descriptor.getVersion(), null, ServiceVersionStatus.SUCCESS);
        serviceDAO.save(service);
        saveSettings(service, descriptor);
        return service;
    }

    /**
     * The same version leaves the service as it is; an older one, or one that drops a declaration,
     * is refused.
     */
    private Service update(Service service, BootstrapServiceXmlBean descriptor)
            throws ConnectorManagementServiceException {
        String installed = service.getVendorVersion();
        // order is positive for a newer descriptor; a null installed version counts as 0, so for
        // example "1.0" counts as newer.
        int order = compareVersions(descriptor.getVersion(), installed);
        // With the same version nothing is added and saveSettings does not run, so settings
        // changed in the descriptor without a new version are not applied.
        if (order == 0) {
            return service;
        }
        // Set difference of the two declaration texts: whatever the installed service declares
        // that the descriptor no longer does. A changed type, category or adapterRef shows up here
        // too; adapterRef "a" becoming "b" drops "adapterRef a". That is why the code below never
        // reassigns type, category or adapterRef.
        Set<String> dropped = declarations(service);
        dropped.removeAll(declarations(descriptor));
        // An older version is refused even if it drops nothing; the FAILURE record of the
        // attempted and installed versions is made before the throw.
        if (order < 0 || !dropped.isEmpty()) {
            new ServiceVersionInfo(service, descriptor.getVersion(), installed, ServiceVersionStatus.FAILURE);
            throw new ConnectorManagementServiceException("Version " + descriptor.getVersion() + " of service "
                    + service.getServiceName() + " cannot replace version " + installed
                    + (order < 0 ? ": it is older" : ": it drops " + dropped));
        }
        // Only additive changes get this far, so addDefinitions brings in the new declarations and
        // leaves everything already present as it is.
        service.setVendorVersion(descriptor.getVersion());
        addDefinitions(service, descriptor);
        new ServiceVersionInfo(service, descriptor.getVersion(), installed, ServiceVersionStatus.SUCCESS);
        serviceDAO.save(service);
        saveSettings(service, descriptor);
        return service;
    }

    /** Negative, zero or positive as version a is older than, the same as or newer than b (null). */
    private static int compareVersions(String a, String b) {
        // Versions are split on dots. Each pair of parts is compared as numbers when both are all
        // digits, and as text otherwise, with the shorter list padded with "0". Example: "1.10"
        // against "1.9" compares 10 with 9 and is positive; "1.2" against "1.2.0" is 0; "1.0.rc"
        // against "1.0.beta" compares "rc" with "beta" as text and is positive.
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            // A mixed pair such as "2" and "rc" falls back to text order, in which digits sort
            // before letters.
            int order = p.matches("\\d+") && q.matches("\\d+") ? Long.valueOf(p).compareTo(Long.valueOf(q)) : p
                    .compareTo(q);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    /** What the registered service declares, one text each (e.g. "usage type RUNNING_VM"). */
    private static Set<String> declarations(Service service) {
        // The prefixes keep kinds apart, so a property and an account control with the same name
        // are separate entries; scales are keyed with their unit, so the same scale name under two
        // units gives two entries.
        Set<String> declarations = new HashSet<String>();
        declarations.add("type " + service.getType());
        declarations.add("category " + service.getCategory());
        declarations.add("adapterRef " + service.getAdapterRef());
        for (ServiceConfigurationMetadata metadata : service.getServiceConfigurationMetadata()) {
            declarations.add("property " + metadata.getName());
        }
        for (AccountControlServiceConfigMetadata metadata : service.getAccountControlServiceConfigMetadata()) {
            declarations.add("account control " + metadata.getName());
        }
        for (ServiceUsageTypeUom unit : service.getServiceUsageTypeUoms()) {
            declarations.add("unit " + unit.getName());
            for (ServiceUsageTypeUomScale scale : unit.getServiceUsageTypeUomScale()) {
                declarations.add("scale " + scale.getName() + " of " + unit.getName());
            }
        }
        for (ServiceUsageType usageType : service.getServiceUsageTypes()) {
            declarations.add("usage type " + usageType.getUsageTypeName());
        }
        return declarations;
    }

    private static Set<String> declarations(BootstrapServiceXmlBean descriptor) {
        // Must build exactly the same texts as the Service overload: update subtracts one set from
        // the other, and addDefinitions adds texts of this form to a set of the Service form, so
        // any difference in wording would make every declaration look dropped.
        Set<String> declarations = new HashSet<String>();
        declarations.add("type " + descriptor.getType());
        declarations.add("category " + descriptor.getCategory());
        declarations.add("adapterRef " + descriptor.getAdapterRef());
        for (BootstrapServiceXmlBean.Property property : descriptor.getConfiguration()) {
            declarations.add("property " + property.getName());
        }
        for (BootstrapServiceXmlBean.Property property : descriptor.getAccountControls()) {
            declarations.add("account control " + property.getName());
        }
        for (BootstrapServiceXmlBean.Unit unit : descriptor.getUnits()) {
            declarations.add("unit " + unit.getName());
            for (String scale : unit.getScales()) {
                declarations.add("scale " + scale + " of " + unit.getName());
            }
        }
        for (BootstrapServiceXmlBean.UsageType usageType : descriptor.getUsageTypes()) {
            declarations.add("usage type " + usageType.getName());
        }
        return declarations;
    }

    /** Adds to the service what the descriptor declares and the service does not have yet. */
    private static void addDefinitions(Service service, BootstrapServiceXmlBean descriptor) {
        // declared starts as what the service already has; Set.add returns false for a text
        // already present, so each item is created once, whether it existed before or is repeated
        // in the descriptor.
        Set<String> declared = declarations(service);
        for (BootstrapServiceXmlBean.Property property : descriptor.getConfiguration()) {
            if (declared.add("property " + property.getName())) {
                service.getServiceConfigurationMetadata().add(
                        new ServiceConfigurationMetadata(property.getName(), property.isUnique(), property
                                .isRequired()));
            }
        }
        for (BootstrapServiceXmlBean.Property property : descriptor.getAccountControls()) {
            if (declared.add("account control " + property.getName())) {
                service.getAccountControlServiceConfigMetadata().add(
                        new AccountControlServiceConfigMetadata(property.getName(), property.isUnique(), property
                                .isRequired()));
            }
        }
        // Existing units are indexed by name, so new scales and usage types attach to the stored
        // unit and not to a second unit of the same name.
        Map<String, ServiceUsageTypeUom> units = new HashMap<String, ServiceUsageTypeUom>();
        for (ServiceUsageTypeUom unit : service.getServiceUsageTypeUoms()) {
            units.put(unit.getName(), unit);
        }
        for (BootstrapServiceXmlBean.Unit declaredUnit : descriptor.getUnits()) {
            ServiceUsageTypeUom unit = units.get(declaredUnit.getName());
            // A new unit is created with the service and put in the map, so the later scales and
            // usage types of this call find it; units are not added to declared, since the map
            // alone keeps them apart.
            if (unit == null) {
                unit = new ServiceUsageTypeUom(service, declaredUnit.getName());
                units.put(unit.getName(), unit);
            }
            // Scales are compared per unit, so a scale a unit already has is skipped, while the
            // same name under another unit is added.
            for (String scale : declaredUnit.getScales()) {
                if (declared.add("scale " + scale + " of " + unit.getName())) {
                    new ServiceUsageTypeUomScale(unit, scale);
                }
            }
        }
        for (BootstrapServiceXmlBean.UsageType usageType : descriptor.getUsageTypes()) {
            if (declared.add("usage type " + usageType.getName())) {
                // The unit lookup finds a unit because parse refused any usage type whose unit the
                // same descriptor does not declare, and all declared units are in the map by this
                // point.
                new ServiceUsageType(service, usageType.getName(), units.get(usageType.getUnit()));
            }
        }
    }

    /** Saves the descriptor's settings of the service, replacing the values of those it has. */
    private void saveSettings(Service service, BootstrapServiceXmlBean descriptor) {
        // Existing settings are keyed by name. A descriptor setting with a known name overwrites
        // the value of the loaded object with no explicit save, and a new name is saved as a new
        // row; settings missing from the descriptor are kept.
        Map<String, ServiceConfiguration> settings = new HashMap<String, ServiceConfiguration>();
        for (ServiceConfiguration setting : serviceConfigurationDAO.findByTargetTypeId(service)) {
            settings.put(setting.getName(), setting);
        }
        for (BootstrapServiceXmlBean.Setting declared : descriptor.getSettings()) {
            ServiceConfiguration setting = settings.get(declared.getName());
            if (setting == null) {
                serviceConfigurationDAO.save(new ServiceConfiguration(service, declared.getName(), declared
                        .getValue()));
            } else {
                setting.setValue(declared.getValue());
            }
        }
    }

    /**
     * A duplicate unique value ends the call with FAILURE, the exception on the response and
     * nothing saved, while a missing required value escapes as IllegalArgumentException. The
     * instance is saved before its quick products are created, which receive its uuid.
     */
    @Override
    public void addInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws Exception {
        try {
            validate(serviceInstance, response);
        } catch (DuplicateValueForUniqueServiceConfigException e) {
            // A duplicate is reported on the response only.
            return;
        }
        serviceInstanceDao.save(serviceInstance);
        createQuickProducts(serviceInstance, quickProductList);
        response.setStatus(ServiceResponse.Status.SUCCESS);
    }

    @Override
    public void updateInstance(ServiceInstance serviceInstance, ServiceResponse response,
            List<HashMap<String, Object>> quickProductList) throws DuplicateValueForUniqueServiceConfigException {
        // Unlike addInstance, a duplicate is thrown to the caller as well as recorded on the
        // response.
        validate(serviceInstance, response);
        // The instance is merged through the configuration manager instead of being saved
        // directly.
        connectorConfigurationManager.updateServiceInstance(serviceInstance);
        // The connector is made again, with the new configuration, when it is next asked for.
        connectors.remove(serviceInstance.getUuid());
        createQuickProducts(serviceInstance, quickProductList);
        response.setStatus(ServiceResponse.Status.SUCCESS);
    }

    /**
     * Sets FAILURE, then checks the instance's configurations; a failure is put on the response and
     * thrown.
     */
    private void validate(ServiceInstance serviceInstance, ServiceResponse response)
            throws DuplicateValueForUniqueServiceConfigException {
        // Callers set SUCCESS only after their later steps, so an exception while saving or
        // creating products also leaves FAILURE.
        response.setStatus(ServiceResponse.Status.FAILURE);
        try {
            checkConfigs(serviceInstance, serviceInstance.getServiceInstanceConfig());
        } catch (DuplicateValueForUniqueServiceConfigException | IllegalArgumentException e) {
            response.setException(e);
            throw e;
        }
    }

    /**
     * A configuration with a required property needs a value; one with a unique property may not
     * hold the value of the same property on another instance.
     */
    private void checkConfigs(ServiceInstance serviceInstance, Collection<ServiceInstanceConfig> configs)
            throws DuplicateValueForUniqueServiceConfigException {
        // Configurations without metadata are not checked. A blank value on an optional property
        // passes without a uniqueness lookup, so several instances may leave a unique property
        // empty. Checking stops at the first configuration that fails.
        for (ServiceInstanceConfig config : configs) {
            BaseServiceConfigurationMetadata metadata = config.getServiceConfigMetadata();
            if (metadata == null) {
                continue;
            }
            if (StringUtils.isBlank(config.getValue())) {
                if (metadata.isRequired()) {
                    throw new IllegalArgumentException("The configuration " + config.getName() + " needs a value");
                }
            } else if (metadata.isUnique() && isTakenByAnotherInstance(serviceInstance, config)) {
                throw new DuplicateValueForUniqueServiceConfigException("Another service instance has "
                        + config.getValue() + " as " + config.getName());
            }
        }
    }

    /**
     * Looks for stored configurations with the same metadata and value. For example, a saved
     * instance that keeps its own value finds only its own row and passes, while a new instance
     * with that value clashes with it.
     */
    private boolean isTakenByAnotherInstance(ServiceInstance serviceInstance, ServiceInstanceConfig config) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("serviceConfigMetadata", config.getServiceConfigMetadata());
        conditions.put("value", config.getValue());
        for (ServiceInstanceConfig other : serviceInstanceConfigurationDAO.findByCriteria(null, conditions)) {
            // An unsaved instance clashes with every holder of the value, a saved one with others.
            if (serviceInstance.getId() == null
                    || !serviceInstance.getId().equals(other.getServiceInstance().getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the products that come with the instance. Each map holds a "product" with its
     * category, its "productCharges" and a "mediationRule" with usage type, operator and conversion
     * factor.
     */
    @SuppressWarnings("unchecked")
    private void createQuickProducts(ServiceInstance serviceInstance, List<HashMap<String, Object>> quickProductList) {
        // null means the instance comes with no quick products.
        if (quickProductList == null) {
            return;
        }
        for (Map<String, Object> quickProduct : quickProductList) {
            Product product = (Product) quickProduct.get("product");
            MediationRule mediationRule = (MediationRule) quickProduct.get("mediationRule");
            // The mediation rule goes to createProduct as a one-element JSON array holding the
            // usage type id and the operator's enum name; the conversion factor and the category
            // id, as text, are passed as separate arguments.
            Map<String, Object> rule = new HashMap<String, Object>();
            rule.put("usageTypeId", mediationRule.getServiceUsageType().getId());
            rule.put("operator", mediationRule.getOperator().name());
            productService.createProduct(product, serviceInstance.getUuid(), product.getCategory().getId()
                    .toString(), (List<ProductCharge>) quickProduct.get("productCharges"), false, mediationRule
                    .getConversionFactor(), new JSONArray().put(rule));
        }
    }

    /**
     * With add, the account type sets the controls on the instance for the first time; otherwise
     * it changes the values of its controls there. Returns whether a control was added or changed.
     */
    @Override
    public boolean addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance serviceInstance,
            boolean add, Map<String, String> accountControls) throws DuplicateValueForUniqueServiceConfigException {
        // This is a new list holding only this account type's configurations, so new controls are
        // appended to it for the check without touching the instance yet, and only this account
        // type's values are checked.
        List<ServiceInstanceConfig> configs = connectorConfigurationManager.getInstanceConfiguration(
                serviceInstance, accountType);
        boolean changed = false;
        // Holds the old value of each touched configuration, to be restored on refusal; when add
        // is set, its keys are also the new controls joined to the instance.
        Map<ServiceInstanceConfig, String> previous = new HashMap<ServiceInstanceConfig, String>();
        for (Map.Entry<String, String> control : accountControls.entrySet()) {
            // With add, each name must be an account control that the service declares; without
            // it, the account type must already have a configuration of that name. Either failure
            // throws IllegalArgumentException.
            ServiceInstanceConfig config = add ? newAccountControl(accountType, serviceInstance, control.getKey())
                    : findConfig(configs, control.getKey());
            if (add) {
                configs.add(config);
            }
            previous.put(config, config.getValue());
            // changed is set if any value differs: updating "quota" from "5" to "10" sets it,
            // while writing "10" over "10" does not, and then nothing is saved and the cached
            // connector is kept.
            changed |= !control.getValue().equals(config.getValue());
            config.setValue(control.getValue());
        }
        try {
            checkConfigs(serviceInstance, configs);
        } catch (DuplicateValueForUniqueServiceConfigException | IllegalArgumentException e) {
            // A refused call leaves the instance as it was: new controls are not put on it.
            for (Map.Entry<ServiceInstanceConfig, String> config : previous.entrySet()) {
                config.getKey().setValue(config.getValue());
            }
            throw e;
        }
        // New controls are joined to the instance's configurations only after the check has
        // passed.
        if (add) {
            serviceInstance.getServiceInstanceConfig().addAll(previous.keySet());
        }
        // The save and the cache removal happen only on a real change; the next getServiceInstance
        // then builds a new connector for the instance.
        if (changed) {
            serviceInstanceDao.save(serviceInstance);
            connectors.remove(serviceInstance.getUuid());
        }
        return changed;
    }

    /**
     * Finds the service's account control metadata by exact name and builds an unsaved
     * configuration for it, leaving the value to the caller; setting the account type as
     * configurer lets getInstanceConfiguration return the configuration for that account type.
     */
    private static ServiceInstanceConfig newAccountControl(AccountType accountType, ServiceInstance serviceInstance,
            String name) {
        for (AccountControlServiceConfigMetadata metadata : serviceInstance.getService()
                .getAccountControlServiceConfigMetadata()) {
            if (metadata.getName().equals(name)) {
                ServiceInstanceConfig config = new ServiceInstanceConfig();
                config.setName(name);
                config.setService(serviceInstance.getService());
                config.setServiceInstance(serviceInstance);
                config.setServiceConfigMetadata(metadata);
                config.setServiceInstanceConfigurer(accountType);
                return config;
            }
        }
        throw new IllegalArgumentException("The service of the instance has no account control " + name);
    }

    /**
     * Searches by exact name among the account type's configurations; the first match is returned.
     */
    private static ServiceInstanceConfig findConfig(List<ServiceInstanceConfig> configs, String name) {
        for (ServiceInstanceConfig config : configs) {
            if (config.getName().equals(name)) {
                return config;
            }
        }
        throw new IllegalArgumentException("The account type has not set the control " + name);
    }

    /**
     * Instances whose connector cannot be made (no OSGi framework, no matching factory, or a
     * factory returning null) are left out, so the list may be shorter than the service's
     * instances; an unknown service uuid gives an empty list.
     */
    @Override
    public List<BaseConnector> getAllServiceInstances(String serviceUuid) {
        List<BaseConnector> instances = new ArrayList<BaseConnector>();
        for (String instanceUuid : connectorConfigurationManager.getServiceInstanceUUID(serviceUuid)) {
            BaseConnector connector = getServiceInstance(instanceUuid);
            if (connector != null) {
                instances.add(connector);
            }
        }
        return instances;
    }

    @Override
    public List<BaseConnector> getAllServiceInstances(Service service) {
        return getAllServiceInstances(service.getUuid());
    }

    @Override
    public BaseConnector getServiceInstance(String serviceInstanceUuid) {
        // A cache hit returns at once; on a miss the instance is loaded and makeConnector builds
        // and caches its connector. An unknown uuid or an unmakeable connector returns null and is
        // not cached, so the next call tries again. Two threads that miss at once may each build a
        // connector, and the later put replaces the earlier one.
        BaseConnector connector = connectors.get(serviceInstanceUuid);
        if (connector == null) {
            ServiceInstance instance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
            if (instance != null) {
                connector = makeConnector(instance);
            }
        }
        return connector;
    }

    @Override
    public BaseConnector getOSSServiceInstance(String serviceInstanceUuid) {
        ServiceInstance instance = serviceInstanceDao.getServiceInstance(serviceInstanceUuid);
        // The service type is checked first, so the uuid of a CLOUD instance yields null even when
        // its connector is in the cache.
        return instance == null || !"OSS".equals(instance.getService().getType()) ? null
                : getServiceInstance(serviceInstanceUuid);
    }

    @Override
    public BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType category) {
        // The category's toString is passed as the category; when several OSS instances match, the
        // first in the DAO's order is used.
        List<ServiceInstance> instances = serviceInstanceDao.getAllServiceInstances(category.toString(), "OSS");
        return instances.isEmpty() ? null : getServiceInstance(instances.get(0).getUuid());
    }

    @Override
    public List<ServiceInstance> getCloudTypeServiceInstances() {
        return serviceInstanceDao.getServiceInstanceByType("CLOUD");
    }

    @Override
    public List<ServiceInstance> getOSSTypeServiceInstances() {
        return serviceInstanceDao.getServiceInstanceByType("OSS");
    }

    /**
     * Makes the instance's connector with the factory its service's bundle registered, and keeps it;
     * null when there is no OSGi framework or no such factory.
     */
    private BaseConnector makeConnector(ServiceInstance instance) {
        // Without a bundle context the code runs outside an OSGi framework, and no connector is
        // made.
        BundleContext context = BootstrapActivator.getBundleContext();
        if (context == null) {
            return null;
        }
        ServiceReference[] references;
        try {
            // The LDAP filter selects the factory whose Spring DM bean name equals the service's
            // adapterRef; adapterRef "myFactory" gives
            // (org.springframework.osgi.bean.name=myFactory), and an adapterRef holding filter
            // syntax characters such as parentheses makes the filter invalid.
            references = context.getServiceReferences(CloudConnectorFactory.class.getName(),
                    "(org.springframework.osgi.bean.name=" + instance.getService().getAdapterRef() + ")");
        } catch (InvalidSyntaxException e) {
            logger.warn("Invalid adapterRef of service " + instance.getService().getServiceName(), e);
            return null;
        }
        // OSGi's getServiceReferences returns null, not an empty array, when nothing matches; both
        // cases are handled the same way.
        if (references == null || references.length == 0) {
            return null;
        }
        final String instanceUuid = instance.getUuid();
        // Only the first matching reference is used, and the configuration handed to the factory
        // exposes nothing but the instance uuid.
        BaseConnector connector = ((CloudConnectorFactory) context.getService(references[0]))
                .initialize(new ServiceInstanceConfiguration() {
                    @Override
                    public String getInstanceUUID() {
                        return instanceUuid;
                    }
                });
        // Only non-null connectors are cached, so a failed build is retried on the next lookup.
        if (connector != null) {
            connectors.put(instanceUuid, connector);
        }
        return connector;
    }
}
