package com.vmops.internal.service;

import java.util.Map;

/**
 * Looks users up in the customer's directory server (Active Directory, OpenLDAP, ...).
 */
public interface DirectoryService {

    /**
     * The details of the user the handle names, as far as the entry holds them: firstName, lastName,
     * email, countryName, cityName, stateName and postalCode. Otherwise only the key "error":
     * "invalid.connection" when the settings are incomplete or the server cannot be reached or refuses
     * the bind, "user.not.found" when the search finds no entry. searchSubtree: search the whole tree
     * under the base DN, or only its direct children.
     */
    Map<String, String> getUserDetails(String handle, boolean searchSubtree);
}
