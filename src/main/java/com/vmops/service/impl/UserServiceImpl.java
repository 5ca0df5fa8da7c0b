package com.vmops.service.impl;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.User;
import com.vmops.persistence.UserDAO;
import com.vmops.service.UserService;

@Service
@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserDAO userDAO;

    @Override
    public boolean hasAuthority(User user, String authority) {
        for (GrantedAuthority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public User get(String uuid) {
        List<User> users = userDAO.findByCriteria(null, Collections.<String, Object> singletonMap("uuid", uuid));
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public User getSystemUser(Handle handle) {
        return userDAO.findByUsername(handle.getUsername());
    }
}
