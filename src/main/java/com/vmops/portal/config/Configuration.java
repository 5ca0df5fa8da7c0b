package com.vmops.portal.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.vmops.persistence.ConfigurationDAO;

/**
 * The portal's settings, read from the configuration rows each time they are asked for.
 */
@Component("appConfiguration")
public class Configuration {

    /**
     * The settings; a constant names its row with each underscore read as a dot.
     */
    public enum Names {
        com_citrix_cpbm_directory_mode,
        com_citrix_cpbm_directory_server_url,
        com_citrix_cpbm_directory_server_base_dn,
        com_citrix_cpbm_directory_server_manager_dn,
        com_citrix_cpbm_directory_server_manager_password,
        com_citrix_cpbm_directory_server_handle_to_match_in_ad,
        com_citrix_cpbm_directory_server_user_postal_code_mapping,
        com_citrix_cpbm_portal_billing_billingPeriod_type,
        com_citrix_cpbm_portal_billing_billingPeriod_config,
        com_citrix_cpbm_portal_billing_invoiceHandle_sequence,
        com_citrix_cpbm_portal_billing_tax_percent,
        com_citrix_cpbm_portal_billing_paymentAlerts_max,
        com_citrix_cpbm_portal_url,
        com_citrix_cpbm_portal_settings_outbound_email,
        com_citrix_cpbm_portal_settings_helpdesk_email,
        com_citrix_cpbm_portal_settings_record_outgoing_email,
        com_citrix_cpbm_portal_settings_default_currency;

        /** The name of the configuration row. */
        public String getName() {
            // For example, the ending billing_tax_percent becomes billing.tax.percent. Camel case
            // such as billingPeriod is kept, and a row name that itself contains an underscore
            // cannot be named.
            return name().replace('_', '.');
        }
    }

    @Autowired
    private ConfigurationDAO configurationDAO;

    /** The value of the setting, or null if it has no row. */
    public String getValue(Names name) {
        com.vmops.model.Configuration configuration = configurationDAO.findByName(name.getName());
        return configuration == null ? null : configuration.getValue();
    }

    /**
     * Spaces around the value are trimmed. A missing row gives a NullPointerException, and
     * non-numeric text gives a NumberFormatException.
     */
    public int getIntValue(Names name) {
        return Integer.parseInt(getValue(name).trim());
    }

    /** The sender address of the alias. */
    public String getEmailAlias(EmailAlias alias) {
        // Null when the alias's setting has no row.
        return getValue(alias.getSetting());
    }
}
