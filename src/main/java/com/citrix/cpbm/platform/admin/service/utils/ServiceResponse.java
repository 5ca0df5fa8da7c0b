/*
 * A plain mutable holder pairing a status with an exception; nothing links the two, so setting one
 * never sets the other.
 */
package com.citrix.cpbm.platform.admin.service.utils;

/**
 * The outcome of a connector management operation.
 */
public class ServiceResponse {

    public enum Status {
        SUCCESS, FAILURE
    }

    /**
     * Null until setStatus is called; no default applies.
     */
    private Status status;

    /** Why the operation failed. */
    private Exception exception;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
