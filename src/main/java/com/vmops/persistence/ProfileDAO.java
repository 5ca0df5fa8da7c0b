/*
 * Persistence of profiles, adding a single look-up by name.
 */
package com.vmops.persistence;

import com.vmops.model.Profile;

public interface ProfileDAO extends GenericDAO<Profile> {

    Profile findByName(String name);
}
