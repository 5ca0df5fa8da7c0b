package com.vmops.portal.config;

import com.vmops.portal.config.Configuration.Names;

/**
 * The addresses the portal sends mail from, each kept in a setting.
 */
public enum EmailAlias {
    /** Mail to users about their account (password reset, e-mail verification, ...). */
    OUTBOUND(Names.com_citrix_cpbm_portal_settings_outbound_email),
    /** Mail sent from the portal's templates on behalf of the help desk. */
    HELP_DESK(Names.com_citrix_cpbm_portal_settings_helpdesk_email);

    /**
     * Names the setting, not the address; the address is read from configuration on each
     * getEmailAlias call.
     */
    private final Names setting;

    EmailAlias(Names setting) {
        this.setting = setting;
    }

    public Names getSetting() {
        return setting;
    }
}
