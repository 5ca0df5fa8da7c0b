package com.vmops.service.impl;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.User;
import com.vmops.service.UserService;

@Service
@Transactional
public class UserServiceImpl implements UserService {

    @Override
    public boolean hasAuthority(User user, String authority) {
        for (GrantedAuthority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }
}
