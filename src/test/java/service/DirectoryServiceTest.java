package service;

import com.vmops.internal.service.DirectoryService;
import com.vmops.model.Configuration;
import com.vmops.service.ConfigurationService;

import common.ServiceTestsBase;

import java.util.Map;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;

/**
 * Test cases for user directory lookup (Active Directory, OpenLDAP..).
 */
@ContextConfiguration(inheritLocations = true, locations = { "classpath:/applicationContext-testADEmbeddedServer.xml" })
public class DirectoryServiceTest extends ServiceTestsBase {
    // Directory lookup under test; its result map depends on the configuration rows written just
    // before each call.
    @Autowired
    private DirectoryService directoryService;

    // Used to fetch and persist each directory setting by name before the lookup runs.
    @Autowired
    private ConfigurationService configurationService;

    /**
     * Puts the correct values for connection and search. The same is confirmed
     * by succesfully getting user details.
     */
    @Test
    public void testGetCorrectUserDetails() {
        // Each setting follows the same three steps: look the row up by its name constant, change
        // its value, and persist it with update. A changed value that is never passed to update is
        // not part of what the lookup below is tested against.
        Configuration configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_mode);
        // The mode is set first and to "pull" in all three tests, so the lookup takes the same
        // mode path each time.
        configuration.setValue("pull");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_url);
        // The URL, base DN, manager DN and password together describe the connection and search
        // root. All four must match the server for the success assertions below to hold.
        configuration.setValue("ldap://127.0.0.1:10389");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_base_dn);
        configuration.setValue("dc=cpbm,dc=com");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_manager_dn);
        configuration.setValue("cn=qa,dc=cpbm,dc=com");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_manager_password);
        configuration.setValue("citrix");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_handle_to_match_in_ad);
        // A search filter template whose {0} slot takes the handle passed to getUserDetails. For
        // "jane" it selects the entry whose cn is jane.
        configuration.setValue("(cn={0})");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_user_postal_code_mapping);
        // The directory attribute named here is what supplies the "postalCode" entry asserted
        // below.
        configuration.setValue("postalcode");
        this.configurationService.update(configuration);

        // Runs only after all seven updates, so the lookup sees the full configuration written
        // above.
        Map<String, String> userDetail = directoryService.getUserDetails("jane", true);

        // The seven keys asserted with non-null values below account for all 7 entries. So "error"
        // and "sAMAccountName" are absent rather than mapped to null.
        Assert.assertEquals(7, userDetail.size());
        Assert.assertNull(userDetail.get("error"));
        Assert.assertEquals("jane", userDetail.get("firstName"));
        Assert.assertEquals("doe", userDetail.get("lastName"));
        Assert.assertEquals("jane.doe@mail.example", userDetail.get("email"));
        Assert.assertEquals("IN", userDetail.get("countryName"));
        Assert.assertEquals("Bangalore", userDetail.get("cityName"));
        Assert.assertEquals("Karnataka", userDetail.get("stateName"));
        Assert.assertEquals("125005", userDetail.get("postalCode"));
        // sAMAccountName is not among the returned keys, even though other attributes of the entry
        // are mapped.
        Assert.assertEquals(null, userDetail.get("sAMAccountName"));
    }

    /**
     * Puts wrong password for connection to server. Confirm the same by
     * checking the size of return map as well as the error.
     */
    @Test
    public void testGetUserDetailsWithWrongConnection() {
        // Same seven settings as the success case, except the manager password.
        Configuration configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_mode);
        configuration.setValue("pull");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_url);
        configuration.setValue("ldap://127.0.0.1:10389");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_base_dn);
        configuration.setValue("dc=cpbm,dc=com");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_manager_dn);
        configuration.setValue("cn=qa,dc=cpbm,dc=com");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_manager_password);
        // This password is one character shorter than the one in the success test, so binding with
        // the manager DN fails before any search.
        configuration.setValue("citri");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_handle_to_match_in_ad);
        configuration.setValue("(cn={0})");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_user_postal_code_mapping);
        configuration.setValue("postalcode");
        this.configurationService.update(configuration);

        Map<String, String> userDetail = directoryService.getUserDetails("jane", true);

        // On a connection failure the map holds exactly one entry, the error code, and none of the
        // user fields.
        Assert.assertEquals(1, userDetail.size());
        Assert.assertEquals("invalid.connection", userDetail.get("error"));
    }

    /**
     * Puts wrong search handle. Confirm the same by checking the size of return
     * map as well as the error.
     */
    @Test
    public void testGetUserDetailsWithWrongSearchHandle() {
        // Same seven settings as the success case, except the search filter.
        Configuration configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_mode);
        configuration.setValue("pull");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_url);
        configuration.setValue("ldap://127.0.0.1:10389");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_base_dn);
        configuration.setValue("dc=cpbm,dc=com");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_manager_dn);
        configuration.setValue("cn=qa,dc=cpbm,dc=com");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_manager_password);
        configuration.setValue("citrix");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_handle_to_match_in_ad);
        // The filter names attribute "cny" instead of "cn". The connection succeeds but no entry
        // matches, which yields a not-found error rather than a connection error.
        configuration.setValue("(cny={0})");
        this.configurationService.update(configuration);

        configuration = configurationService
                .locateConfigurationByName(com.vmops.portal.config.Configuration.Names.com_citrix_cpbm_directory_server_user_postal_code_mapping);
        configuration.setValue("postalcode");
        this.configurationService.update(configuration);

        Map<String, String> userDetail = directoryService.getUserDetails("jane", true);

        // A failed search is also reported as a one-entry map, but with "user.not.found" in place
        // of "invalid.connection".
        Assert.assertEquals(1, userDetail.size());
        Assert.assertEquals("user.not.found", userDetail.get("error"));
    }
}
