package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Profile;
import com.vmops.model.User;

public interface UserDAO extends GenericDAO<User> {

    /** The user with the username, compared ignoring case, or null. */
    User findByUsername(String username);

    /**
     * A page (1-based; perPage 0 for all) of the users whose username starts with the search text
     * and whose first character lies in the range ("A-D", "0-9"), both ignoring case, of the
     * profile and the tenant, in the order of the property; a null filter or order means any.
     */
    List<User> findUsers(String search, Profile profile, Long tenantId, String firstCharacterRange, String orderBy,
            boolean descending, int page, int perPage);

    /** The number of users findUsers gives for the same filters. */
    int countUsers(String search, Profile profile, Long tenantId, String firstCharacterRange);
}
