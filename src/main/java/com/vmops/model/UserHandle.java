package com.vmops.model;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import net.sf.json.JSONObject;

/**
 * The user handle that a service instance gave to a user.
 */
@Entity
@Table(name = "user_handles")
public class UserHandle implements Serializable {

    /**
     * Bumping this breaks the deserialization of instances serialized before.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;

    private String handle;

    private String serviceInstanceUuid;

    /** The credentials the user calls the instance's API with, as a JSON object. */
    @Column(length = 1024)
    private String apiCredentials;

    /** What the instance keeps about the user, in its own format. */
    private String data;

    public UserHandle() {
    }

    /**
     * The handle is not set here. It stays null until setHandle is called.
     */
    public UserHandle(User user, String serviceInstanceUuid, Map<String, String> apiCredentials, String data) {
        this.user = user;
        this.serviceInstanceUuid = serviceInstanceUuid;
        setApiCredentials(apiCredentials);
        this.data = data;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public void setApiCredentials(Map<String, String> apiCredentials) {
        // The map is kept as JSON text, within the 1024-character column. A null map stays null
        // rather than becoming an empty object.
        this.apiCredentials = apiCredentials == null ? null : JSONObject.fromObject(apiCredentials).toString();
    }

    public void setData(String data) {
        this.data = data;
    }
}
