package common;

import org.easymock.EasyMock;

import com.citrix.cpbm.platform.spi.BaseConnector;

/**
 * Stands in for an OSS service instance (payment gateway, ticketing, ...): an EasyMock mock of its
 * connector, which the test records and replays.
 */
public class MockOSSInstance {

    private final BaseConnector connector;

    public MockOSSInstance(Class<? extends BaseConnector> connectorType) {
        // A default EasyMock mock starts in record state and, once replayed, fails on any call
        // that was not recorded.
        connector = EasyMock.createMock(connectorType);
    }

    public BaseConnector getConnector() {
        return connector;
    }
}
