/*
 * Looks up one user in an LDAP directory and returns their profile attributes as a map. Every call
 * reads the connection and mapping settings from the configuration, binds as the manager account,
 * searches once, and closes the context on every path after a successful bind. Failures are not
 * thrown. The caller gets a map holding only an "error" key, set to invalid.connection or
 * user.not.found.
 */
package com.vmops.internal.service.impl;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.DirectoryService;
import com.vmops.portal.config.Configuration;
import com.vmops.portal.config.Configuration.Names;

/**
 * Queries the directory through JNDI with the settings as they read at each call, binding anew
 * every time.
 */
@Service
@Transactional
public class DirectoryServiceImpl implements DirectoryService {

    @Autowired
    private Configuration appConfiguration;

    @Override
    public Map<String, String> getUserDetails(String handle, boolean searchSubtree) {
        String url = appConfiguration.getValue(Names.com_citrix_cpbm_directory_server_url);
        String managerDn = appConfiguration.getValue(Names.com_citrix_cpbm_directory_server_manager_dn);
        String password = appConfiguration.getValue(Names.com_citrix_cpbm_directory_server_manager_password);
        String baseDn = appConfiguration.getValue(Names.com_citrix_cpbm_directory_server_base_dn);
        String filter = appConfiguration.getValue(Names.com_citrix_cpbm_directory_server_handle_to_match_in_ad);
        String postalCode = appConfiguration.getValue(Names.com_citrix_cpbm_directory_server_user_postal_code_mapping);
        // All six settings are needed; any one missing stops the lookup before a connection is
        // tried.
        if (url == null || managerDn == null || password == null || baseDn == null || filter == null
                || postalCode == null) {
            return error("invalid.connection");
        }
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, url);
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, managerDn);
        environment.put(Context.SECURITY_CREDENTIALS, password);
        // Both timeouts are in milliseconds, so a slow or unreachable server fails after about ten
        // seconds instead of blocking the request.
        environment.put("com.sun.jndi.ldap.connect.timeout", "10000");
        environment.put("com.sun.jndi.ldap.read.timeout", "10000");

        // Result key and the directory attribute it is read from.
        Map<String, String> mapping = new LinkedHashMap<String, String>();
        // Insertion order is kept, so the returned map lists its keys in this order; the postal
        // code attribute name comes from the configuration.
        mapping.put("firstName", "givenName");
        mapping.put("lastName", "sn");
        mapping.put("email", "mail");
        mapping.put("countryName", "c");
        mapping.put("cityName", "l");
        mapping.put("stateName", "st");
        mapping.put("postalCode", postalCode);

        DirContext context;
        try {
            // Binding happens here, so a rejected password is reported as invalid.connection, the
            // same as an unreachable host.
            context = new InitialDirContext(environment);
        } catch (NamingException e) {
            return error("invalid.connection");
        }
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(mapping.values().toArray(new String[mapping.size()]));
            // The configured filter refers to the handle as {0}; passing it as a filter argument
            // lets JNDI encode it instead of pasting it into the filter text.
            NamingEnumeration<SearchResult> results = context.search(baseDn, filter, new Object[] { handle }, controls);
            if (!results.hasMore()) {
                return error("user.not.found");
            }
            // Only the first entry is used when the filter matches several.
            Attributes attributes = results.next().getAttributes();
            Map<String, String> details = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                Attribute attribute = attributes.get(entry.getValue());
                if (attribute != null) {
                    // Attributes missing on the entry are left out of the map, and for
                    // multi-valued ones only the first value is kept.
                    details.put(entry.getKey(), String.valueOf(attribute.get()));
                }
            }
            return details;
        } catch (NamingException e) {
            // A network failure during the search reports a connection error; any other naming
            // error reports an unknown user.
            return error(e instanceof CommunicationException ? "invalid.connection" : "user.not.found");
        } finally {
            try {
                // Also runs on the early return for no match.
                context.close();
            } catch (NamingException e) {
                // the lookup is done; a failing unbind changes nothing
            }
        }
    }

    private static Map<String, String> error(String code) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("error", code);
        return result;
    }
}
