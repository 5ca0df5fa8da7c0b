package com.citrix.cpbm.platform.admin.service.utils;

/**
 * The outcome of a connector management operation.
 */
public class ServiceResponse {

    public enum Status {
        SUCCESS, FAILURE
    }

    private Status status;

    public void setStatus(Status status) {
        this.status = status;
    }
}
