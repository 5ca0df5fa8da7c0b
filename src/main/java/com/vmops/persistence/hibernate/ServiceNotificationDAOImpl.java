/*
 * Queries service notifications for one service instance or for all of them, by date window, by
 * planned maintenance, or as a plain list. Every query starts from the private criteria helper,
 * which adds the instance filter and a default newest-first order and then the inherited
 * applySearchParams; the date methods add their own restrictions on recordedOn or the planned
 * period. The current date that decides which planned notifications are still open comes from the
 * injected DateTimeService.
 */
package com.vmops.persistence.hibernate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceNotification;
import com.vmops.persistence.ServiceNotificationDAO;
import com.vmops.portal.config.SearchParams;
import com.vmops.service.DateTimeService;
import com.vmops.utils.DateUtils;

@Repository
public class ServiceNotificationDAOImpl extends GenericHibernateDAO<ServiceNotification> implements
        ServiceNotificationDAO {

    /**
     * Supplies the current date that listPlannedNotifications compares planned end times against.
     */
    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public ServiceNotification getLatestNotification(Date date, ServiceInstance serviceInstance,
            boolean includePlanned) {
        // Keeps notifications recorded at or before the date; the helper's newest-first order with
        // a limit of one picks the latest of them, and uniqueResult gives null when there is none.
        Criteria criteria = criteria(serviceInstance, null).add(Restrictions.le("recordedOn", date));
        if (!includePlanned) {
            // With includePlanned false, maintenance notices are left out, so only the other types
            // count.
            criteria.add(Restrictions.ne("notificationType", ServiceNotification.Type.MAINTENANCE));
        }
        return (ServiceNotification) criteria.setMaxResults(1).uniqueResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServiceNotification> listNotificationsForDate(Date date, String timeZoneId,
            SearchParams searchParams, ServiceInstance serviceInstance) {
        // An unknown zone id makes TimeZone.getTimeZone fall back to GMT. The window runs from the
        // truncated day start, inclusive, to one calendar day later, exclusive.
        Calendar day = startOfDay(date, TimeZone.getTimeZone(timeZoneId));
        Date start = day.getTime();
        // Adding one calendar day in the zone, rather than 24 hours, keeps the window a whole day
        // across daylight-saving changes.
        day.add(Calendar.DATE, 1);
        return criteria(serviceInstance, searchParams).add(Restrictions.ge("recordedOn", start))
                .add(Restrictions.lt("recordedOn", day.getTime())).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServiceNotification> listAllNotificationsForDate(Date date, SearchParams searchParams,
            ServiceInstance serviceInstance) {
        // Takes the day start in the JVM's default zone, unlike listNotificationsForDate, which
        // uses a named zone.
        Date start = startOfDay(date, TimeZone.getDefault()).getTime();
        // Matches notifications recorded between the start of the day and the given instant, both
        // ends inclusive, or those whose planned start and end enclose that instant.
        return criteria(serviceInstance, searchParams).add(
                Restrictions.or(Restrictions.between("recordedOn", start, date), Restrictions.and(
                        Restrictions.le("plannedStart", date), Restrictions.ge("plannedEnd", date)))).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance,
            SearchParams searchParams) {
        // Only maintenance notices whose planned end is still after the current date, so a window
        // in progress stays listed and one that has ended drops out.
        return criteria(serviceInstance, searchParams)
                .add(Restrictions.eq("notificationType", ServiceNotification.Type.MAINTENANCE))
                .add(Restrictions.gt("plannedEnd", dateTimeService.getCurrentDate())).list();
    }

    @Override
    public List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance) {
        // Null params leave the helper's newest-first order in place.
        return listPlannedNotifications(serviceInstance, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServiceNotification> listAllNotifications(SearchParams searchParams) {
        // A null instance adds no instance filter, so notifications of every instance are listed.
        return criteria(null, searchParams).list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServiceNotification> listNotificationsByServiceInstance(ServiceInstance serviceInstance,
            SearchParams searchParams) {
        return criteria(serviceInstance, searchParams).list();
    }

    @Override
    public ServiceNotification getPlannedNotification(Long id) {
        return find(id);
    }

    /** Notifications of the instance (all if null), newest first unless the params order them. */
    private Criteria criteria(ServiceInstance serviceInstance, SearchParams searchParams) {
        Criteria criteria = getSession().createCriteria(ServiceNotification.class);
        if (serviceInstance != null) {
            criteria.add(Restrictions.eq("serviceInstance", serviceInstance));
        }
        // The default order is added only when the params name no order, so a caller's order is
        // not preceded by recordedOn; id breaks ties between notifications recorded at the same
        // instant.
        if (searchParams == null || searchParams.getOrderBy() == null) {
            criteria.addOrder(Order.desc("recordedOn")).addOrder(Order.desc("id"));
        }
        return applySearchParams(criteria, searchParams);
    }

    /**
     * Returns a calendar in the given zone set to the date and then truncated by DateUtils;
     * callers read its time or add days to it.
     */
    private static Calendar startOfDay(Date date, TimeZone timeZone) {
        Calendar day = Calendar.getInstance(timeZone);
        day.setTime(date);
        return DateUtils.truncate(day);
    }
}
