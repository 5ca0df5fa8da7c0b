package com.vmops.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A version of a service's descriptor that was installed or refused.
 */
@Entity
@Table(name = "service_version_infos")
public class ServiceVersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ServiceVersionStatus {
        SUCCESS, FAILURE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The link to the service is stored from this side.
     */
    @ManyToOne
    private Service service;

    private String currentVersion;

    /** The version installed before, null for the first one. */
    private String previousVersion;

    /**
     * Stored by constant name, so renaming SUCCESS or FAILURE leaves existing rows unreadable;
     * adding or reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    private ServiceVersionStatus status;

    protected ServiceVersionInfo() {
    }

    /** A new record of the service, added to its version records. */
    public ServiceVersionInfo(Service service, String currentVersion, String previousVersion,
            ServiceVersionStatus status) {
        this.service = service;
        this.currentVersion = currentVersion;
        this.previousVersion = previousVersion;
        this.status = status;
        // Appends to the service's records so they show without a reload; service must not be
        // null.
        service.getServiceVersionInfo().add(this);
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getPreviousVersion() {
        return previousVersion;
    }

    public ServiceVersionStatus getStatus() {
        return status;
    }
}
