package com.vmops.internal.service;

import java.math.BigDecimal;

import com.citrix.cpbm.platform.spi.BaseConnector;
import com.vmops.model.Tenant;
import com.vmops.model.billing.PaymentTransaction;

/**
 * The connector of the payment gateway, an OSS service reached through the connector management.
 */
public interface PaymentGatewayService extends BaseConnector {

    /** Authorizes and captures the amount on the tenant's means of payment; the outcome is the state. */
    PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount);
}
