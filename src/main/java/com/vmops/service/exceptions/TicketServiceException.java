package com.vmops.service.exceptions;

/**
 * A ticket operation that was refused or failed.
 */
public class TicketServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so a refusal leaves the ticket operation without throws clauses.
     */
    public TicketServiceException(String message) {
        super(message);
    }
}
