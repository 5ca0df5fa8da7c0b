/*
 * Builds a fresh copy of a template service for tests, giving it a new name and the template's
 * category and type. Usage types are copied first into a map keyed by the template's usage types,
 * so later copies can point at the new usage types instead of the template's. Resource types,
 * their generated usages and both kinds of discriminator are then rebuilt, each constructed with
 * its new owning service or resource type.
 */
package utils;

import java.util.HashMap;
import java.util.Map;

import com.vmops.model.Service;
import com.vmops.model.ServiceDiscriminator;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.ServiceResourceTypeGeneratedUsage;
import com.vmops.model.ServiceUsageType;

/**
 * Builds services for the tests.
 */
public final class ConnectorServiceUtils {

    private ConnectorServiceUtils() {
    }

    /**
     * A new, unsaved service of the given name with the category, type, usage types, resource types
     * and discriminators of the template copied into new objects.
     */
    public static Service getService(String name, Service template) {
        Service service = new Service();
        service.setServiceName(name);
        service.setCategory(template.getCategory());
        service.setType(template.getType());
        // Maps each template usage type to its copy, so the loops below can translate references;
        // a reference with no matching key gets null from the map.
        Map<ServiceUsageType, ServiceUsageType> usageTypes = new HashMap<ServiceUsageType, ServiceUsageType>();
        for (ServiceUsageType usageType : template.getServiceUsageTypes()) {
            usageTypes.put(usageType, new ServiceUsageType(service, usageType.getUsageTypeName()));
        }
        for (ServiceResourceType resourceType : template.getServiceResourceTypes()) {
            ServiceResourceType copy = new ServiceResourceType(service, resourceType.getResourceTypeName());
            for (ServiceResourceTypeGeneratedUsage generated : resourceType.getServiceResourceGenerate()) {
                // The object is not kept here; it is built with the copied resource type and the
                // translated usage type.
                new ServiceResourceTypeGeneratedUsage(copy, usageTypes.get(generated.getServiceUsageType()));
            }
        }
        for (ServiceDiscriminator discriminator : template.getServiceUsageTypeDiscriminator()) {
            new ServiceDiscriminator(service, usageTypes.get(discriminator.getServiceUsageType()),
                    discriminator.getName());
        }
        for (ServiceDiscriminator discriminator : template.getServiceComponentDiscriminator()) {
            // Component discriminators carry only their name, with no usage type.
            new ServiceDiscriminator(service, null, discriminator.getName());
        }
        return service;
    }
}
