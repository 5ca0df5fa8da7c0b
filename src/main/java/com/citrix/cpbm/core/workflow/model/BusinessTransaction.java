package com.citrix.cpbm.core.workflow.model;

/**
 * A change of a tenant or a subscription that runs through a workflow (activation, termination,
 * ...); the constants of its enums come with the workflows that use them.
 */
public class BusinessTransaction {

    public enum Type {
    }

    public enum State {
    }

    public enum Scope {
    }

    /**
     * Read only through getId; nothing in this class sets it.
     */
    private Long id;

    public Long getId() {
        return id;
    }
}
