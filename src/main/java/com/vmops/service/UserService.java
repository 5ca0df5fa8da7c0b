package com.vmops.service;

import com.vmops.model.User;

public interface UserService {

    boolean hasAuthority(User user, String authority);
}
