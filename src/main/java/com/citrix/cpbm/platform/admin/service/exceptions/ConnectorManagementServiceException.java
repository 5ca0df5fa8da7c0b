package com.citrix.cpbm.platform.admin.service.exceptions;

/**
 * A service descriptor or bundle that connector management cannot accept.
 */
public class ConnectorManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown for a refused descriptor, after install has put it on the response.
     */
    public ConnectorManagementServiceException(String message) {
        super(message);
    }

    public ConnectorManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
