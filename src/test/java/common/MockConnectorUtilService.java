package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in registry of the connectors MockConnectorManagementServiceImpl hands out: the mock cloud
 * instances by service instance uuid, the mock OSS instances by service category.
 */
public class MockConnectorUtilService {

    private final Map<String, MockCloudInstance> cloudTypeServiceInstanceMap = new HashMap<String, MockCloudInstance>();

    private final Map<String, MockOSSInstance> ossTypeServiceInstanceMap = new HashMap<String, MockOSSInstance>();

    /**
     * Both getters hand out the live maps, not copies; ServiceTestsBase clears and refills the
     * cloud map and adds the gateway through them.
     */
    public Map<String, MockCloudInstance> getCloudTypeServiceInstanceMap() {
        return cloudTypeServiceInstanceMap;
    }

    public Map<String, MockOSSInstance> getOssTypeServiceInstanceMap() {
        return ossTypeServiceInstanceMap;
    }
}
