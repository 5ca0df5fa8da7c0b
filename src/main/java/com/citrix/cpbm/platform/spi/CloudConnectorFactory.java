package com.citrix.cpbm.platform.spi;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

/**
 * Makes the connectors of a service; a connector bundle registers its factory under this name.
 */
public interface CloudConnectorFactory {

    /** The categories of OSS services; the name is the category of the service. */
    enum ConnectorType {
        /**
         * PaymentGatewayService, itself a BaseConnector, is the connector of a service of this
         * category.
         */
        PAYMENT_GATEWAY
    }

    /** The connector of the service instance the configuration is for. */
    BaseConnector initialize(ServiceInstanceConfiguration configuration);
}
