package common;

import java.net.InetAddress;

import org.springframework.core.io.Resource;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Stand-in for the customer's directory server: an in-memory LDAP server on 127.0.0.1, loaded from
 * an LDIF file, for the lifetime of the test context (init-method start, destroy-method stop).
 */
public class EmbeddedLdapServer {

    private String baseDn;

    private int port;

    private Resource ldif;

    private InMemoryDirectoryServer server;

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setLdif(Resource ldif) {
        this.ldif = ldif;
    }

    public void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        server = new InMemoryDirectoryServer(config);
        // true clears any entries before the import; the LDIF entries must lie under the base DN.
        server.importFromLDIF(true, new LDIFReader(ldif.getInputStream()));
        server.startListening();
    }

    public void stop() {
        // Also closes open client connections; calling this before start throws, since the server
        // is only made there.
        server.shutDown(true);
    }
}
