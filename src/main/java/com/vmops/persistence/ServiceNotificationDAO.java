package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceNotification;
import com.vmops.portal.config.SearchParams;

/**
 * Look-ups of service notifications. A null service instance means all instances; lists come
 * newest first.
 */
public interface ServiceNotificationDAO extends GenericDAO<ServiceNotification> {

    /**
     * The notification recorded last at or before the date, or null; planned maintenance counts
     * only if includePlanned is set.
     */
    ServiceNotification getLatestNotification(Date date, ServiceInstance serviceInstance, boolean includePlanned);

    /** The notifications recorded on the day of the date in the time zone. */
    List<ServiceNotification> listNotificationsForDate(Date date, String timeZoneId, SearchParams searchParams,
            ServiceInstance serviceInstance);

    /**
     * The notifications in effect at the date: those recorded on its day (in the default time
     * zone) up to it, and those whose planned window contains it.
     */
    List<ServiceNotification> listAllNotificationsForDate(Date date, SearchParams searchParams,
            ServiceInstance serviceInstance);

    /** The maintenance notifications that have not ended yet. */
    List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance, SearchParams searchParams);

    List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance);

    List<ServiceNotification> listAllNotifications(SearchParams searchParams);

    List<ServiceNotification> listNotificationsByServiceInstance(ServiceInstance serviceInstance,
            SearchParams searchParams);

    /** The notification with the id, of whatever type. */
    ServiceNotification getPlannedNotification(Long id);
}
