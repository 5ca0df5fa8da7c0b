package com.vmops.model;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A configuration property that is set per account type on a service instance (account controls).
 */
@Entity
@DiscriminatorValue("ACCOUNT_CONTROL")
public class AccountControlServiceConfigMetadata extends BaseServiceConfigurationMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    protected AccountControlServiceConfigMetadata() {
    }

    public AccountControlServiceConfigMetadata(String name, boolean unique, boolean required) {
        super(name, unique, required);
    }
}
