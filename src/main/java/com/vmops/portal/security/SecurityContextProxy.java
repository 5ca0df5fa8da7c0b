/*
 * Forwards every read and write of the authentication to whatever context SecurityContextHolder
 * holds for the calling thread at that moment.
 */
package com.vmops.portal.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A security context that stands for the calling thread's own.
 */
public class SecurityContextProxy implements SecurityContext {

    private static final long serialVersionUID = 1L;

    @Override
    public Authentication getAuthentication() {
        // Looked up on each call instead of kept, so one instance can be held for long and still
        // follows each thread's current context.
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }
}
