/*
 * Gathers usage records from every cloud-type service instance into one list, asking each
 * instance's connector for its collected usage.
 */
package com.vmops.internal.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.model.UsageData;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnector;
import com.vmops.internal.service.UsageService;
import com.vmops.model.ServiceInstance;

@Service
@Transactional
public class UsageServiceImpl implements UsageService {

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Override
    public List<UsageData> getAllUsageData() {
        List<UsageData> usageData = new ArrayList<UsageData>();
        for (ServiceInstance instance : connectorManagementService.getCloudTypeServiceInstances()) {
            BaseConnector connector = connectorManagementService.getServiceInstance(instance.getUuid());
            // Instances whose connector is not a CloudConnector contribute nothing.
            if (connector instanceof CloudConnector) {
                for (UsageData usage : ((CloudConnector) connector).getUsageCollector().getUsageData()) {
                    // Each record is tagged with its source instance uuid before it is added, so
                    // the objects handed back by the collector are changed in place.
                    usage.setServiceInstanceUuid(instance.getUuid());
                    usageData.add(usage);
                }
            }
        }
        return usageData;
    }
}
