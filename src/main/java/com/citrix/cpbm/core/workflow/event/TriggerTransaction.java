package com.citrix.cpbm.core.workflow.event;

/**
 * The payload of the portal event that sets a business transaction going.
 */
public class TriggerTransaction {

    /**
     * Holds the id rather than the BusinessTransaction itself.
     */
    private final Long businessTransactionId;

    public TriggerTransaction(Long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }
}
