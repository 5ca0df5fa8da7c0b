package com.vmops.service.impl;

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
    public User getSystemUser(Handle handle) {
        return userDAO.findByUsername(handle.getUsername());
    }
}
