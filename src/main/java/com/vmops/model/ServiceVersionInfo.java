package com.vmops.model;

/**
 * A version of a service's descriptor that was installed or refused; the records come with service
 * registration.
 */
public class ServiceVersionInfo {

    public enum ServiceVersionStatus {
        SUCCESS, FAILURE
    }
}
