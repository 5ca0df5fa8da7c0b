package com.vmops.event;

/**
 * The payload of the portal event published when a user is created.
 */
public class UserCreation {

    /**
     * Only the username travels with the event, not the User.
     */
    private final String username;

    public UserCreation(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
