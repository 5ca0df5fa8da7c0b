/*
 * Repository for user profiles that adds a lookup of a single profile by its name through the
 * inherited findUnique.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Profile;
import com.vmops.persistence.ProfileDAO;

@Repository
public class ProfileDAOImpl extends GenericHibernateDAO<Profile> implements ProfileDAO {

    @Override
    public Profile findByName(String name) {
        return findUnique("name", name);
    }
}
