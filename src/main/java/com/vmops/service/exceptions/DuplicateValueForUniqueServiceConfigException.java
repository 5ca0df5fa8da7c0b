package com.vmops.service.exceptions;

/**
 * A service instance configuration repeats a value that must be unique among the instances.
 */
public class DuplicateValueForUniqueServiceConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers must handle a repeated value themselves.
     */
    public DuplicateValueForUniqueServiceConfigException(String message) {
        super(message);
    }
}
