/*
 * Persistence of user handles; declares nothing beyond GenericDAO's operations.
 */
package com.vmops.persistence;

import com.vmops.model.UserHandle;

public interface UserHandleDAO extends GenericDAO<UserHandle> {
}
