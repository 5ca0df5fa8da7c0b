package common;

import org.springframework.test.context.ContextConfiguration;

/**
 * The base of the tests of the portal's own connector management: the context of TestsBase with the
 * real connectorManagementService instead of the mock. Spring caches it as a second context over
 * the same database.
 */
@ContextConfiguration(locations = "classpath:/applicationContext-connector-mgt-real.xml")
public abstract class ServiceConnectorMgtTestBase extends TestsBase {
}
