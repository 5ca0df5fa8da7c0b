package com.vmops.event;

import org.springframework.context.ApplicationEvent;

/**
 * An event of the portal's business, published through the application context.
 */
public class PortalEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The event's details, such as a UserCreation, read by listeners through getPayload.
     */
    private final Object payload;

    public PortalEvent(Object source, String message, Object payload) {
        super(source);
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
