package com.vmops.service;

import com.vmops.model.User;

public interface UserService {

    /** The users the portal itself acts as, by their usernames. */
    enum Handle {
        ROOT("root");

        private final String username;

        Handle(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    boolean hasAuthority(User user, String authority);

    /** The user of that uuid, or null. */
    User get(String uuid);

    User getSystemUser(Handle handle);
}
