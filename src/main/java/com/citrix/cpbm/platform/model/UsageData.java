package com.citrix.cpbm.platform.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One record of raw usage a service instance reports: so much of a usage type by a user of a
 * tenant between two moments, on a resource (its handle) with the resource's attributes. Records
 * are compared by identity: two reports of the same usage are two records.
 */
public class UsageData {

    /**
     * There is no constructor, so every field stays null until its setter is called.
     */
    private Long tenantId;

    private Long userId;

    private String type;

    private String resourceType;

    private String resourceHandle;

    private Date startDate;

    private Date endDate;

    /**
     * This is a boxed Double and may be null. Unboxing an unset value throws NullPointerException.
     */
    private Double rawNumber;

    private String serviceInstanceUuid;

    /** The instance's own id of the record. */
    private String referenceId;

    /**
     * The map is created with the record and never reassigned, so getAttributes never returns
     * null. It returns the live map, so a caller's changes alter the record.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public void setResourceHandle(String resourceHandle) {
        this.resourceHandle = resourceHandle;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Double getRawNumber() {
        return rawNumber;
    }

    public void setRawNumber(Double rawNumber) {
        this.rawNumber = rawNumber;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public void setServiceInstanceUuid(String serviceInstanceUuid) {
        this.serviceInstanceUuid = serviceInstanceUuid;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /** The resource's attributes, e.g. its service offering; a value may be null. */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * A second put with the same name replaces the earlier value. HashMap accepts null values, and
     * its iteration order is unspecified.
     */
    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
