package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.User;
import com.vmops.persistence.UserDAO;

@Repository
public class UserDAOImpl extends GenericHibernateDAO<User> implements UserDAO {

    @Override
    public User findByUsername(String username) {
        return findUnique("username", username);
    }
}
