/*
 * Records a status message on a service instance with its author, type, text, recording time and,
 * for maintenance, a planned window. The two public constructors keep the type and the window
 * apart: the incident one refuses MAINTENANCE, and the maintenance one fixes the type to
 * MAINTENANCE. The recording time is truncated both when the object is created and in its setter.
 * clone yields an unsaved copy that equals treats as distinct from the original.
 */
package com.vmops.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A status message about a service instance: an incident (disruption, issue, resolution) or a
 * planned maintenance window. The recording time is kept to whole seconds.
 */
@Entity
@Table(name = "service_notifications")
public class ServiceNotification implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        DISRUPTION, ISSUE, RESOLUTION, MAINTENANCE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private User user;

    @ManyToOne
    private ServiceInstance serviceInstance;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private Type notificationType;

    private String subject;

    @Column(length = 4000)
    private String description;

    /**
     * Set to the construction time, truncated, so a new notification is stamped even if the setter
     * is never called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date recordedOn = toSeconds(new Date());

    @Temporal(TemporalType.TIMESTAMP)
    private Date plannedStart;

    @Temporal(TemporalType.TIMESTAMP)
    private Date plannedEnd;

    protected ServiceNotification() {
    }

    /** An incident notification; maintenance is announced with its planned window instead. */
    public ServiceNotification(User user, Type notificationType, String subject, String description,
            ServiceInstance serviceInstance) {
        // Rejected here because this constructor sets no planned start or end, which a maintenance
        // notification needs.
        if (notificationType == Type.MAINTENANCE) {
            throw new IllegalArgumentException("A maintenance notification needs its planned start and end");
        }
        this.user = user;
        this.notificationType = notificationType;
        this.subject = subject;
        this.description = description;
        this.serviceInstance = serviceInstance;
    }

    /** A planned maintenance from plannedStart to plannedEnd. */
    public ServiceNotification(User user, Date plannedStart, Date plannedEnd, String subject, String description,
            ServiceInstance serviceInstance) {
        // The planned dates are stored as given; no check is made that either is non-null or that
        // the start precedes the end.
        this.user = user;
        this.notificationType = Type.MAINTENANCE;
        this.plannedStart = plannedStart;
        this.plannedEnd = plannedEnd;
        this.subject = subject;
        this.description = description;
        this.serviceInstance = serviceInstance;
    }

    public Long getId() {
        return id;
    }

    public Type getNotificationType() {
        return notificationType;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public Date getRecordedOn() {
        return recordedOn;
    }

    public void setRecordedOn(Date recordedOn) {
        // Truncated like the initial value; a null argument throws a NullPointerException inside
        // toSeconds.
        this.recordedOn = toSeconds(recordedOn);
    }

    public Date getPlannedStart() {
        return plannedStart;
    }

    public void setPlannedStart(Date plannedStart) {
        this.plannedStart = plannedStart;
    }

    public Date getPlannedEnd() {
        return plannedEnd;
    }

    public void setPlannedEnd(Date plannedEnd) {
        this.plannedEnd = plannedEnd;
    }

    private static Date toSeconds(Date date) {
        // Integer division drops the milliseconds: 1500 ms gives 1500 / 1000 = 1, then 1 * 1000 =
        // 1000 ms; a negative time rounds toward zero, so -1500 gives -1000.
        return new Date(date.getTime() / 1000 * 1000);
    }

    /** A copy without id, which saves as a new notification. */
    @Override
    public ServiceNotification clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the copy shares the Date objects, the user and the
        // service instance with the original.
        ServiceNotification copy = (ServiceNotification) super.clone();
        copy.id = null;
        return copy;
    }

    /** Saved notifications are equal when their ids are. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A notification with a null id equals only itself, so two unsaved objects with the same
        // content are different.
        return id != null && other instanceof ServiceNotification && id.equals(((ServiceNotification) other).getId());
    }

    @Override
    public int hashCode() {
        // Hashes by subject rather than id, so the hash does not change when the id is assigned on
        // save; no setter here changes the subject.
        return subject == null ? 0 : subject.hashCode();
    }
}
