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
 * The account handle that a service instance gave to a tenant.
 */
@Entity
@Table(name = "tenant_handles")
public class TenantHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The stored link to the tenant; Tenant.tenantHandles only mirrors it, so setTenant must be
     * called for a saved handle to belong to a tenant.
     */
    @ManyToOne
    private Tenant tenant;

    private String handle;

    /**
     * The instance is kept by its id as text, not as a relation.
     */
    private String serviceInstanceId;

    /** The credentials the account calls the instance's API with, as a JSON object. */
    @Column(length = 1024)
    private String apiCredentials;

    /** What the instance keeps about the account, in its own format. */
    private String data;

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public void setServiceInstanceId(String serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
    }

    public void setApiCredentials(Map<String, String> apiCredentials) {
        // A map {user=a} is kept as {"user":"a"}; null clears the credentials. The text must fit
        // the 1024-character column.
        this.apiCredentials = apiCredentials == null ? null : JSONObject.fromObject(apiCredentials).toString();
    }

    public void setData(String data) {
        this.data = data;
    }
}
