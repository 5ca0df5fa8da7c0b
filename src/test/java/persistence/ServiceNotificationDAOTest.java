/*
 * Tests ServiceNotificationDAO through the base CRUD hooks, using a DISRUPTION notification on
 * service instance 1, and adds tests of the date lookups, planned maintenance listings and both
 * constructors. Each test starts with a fresh Calendar and the instance loaded by init. It then
 * moves the calendar to fixed dates and asks which notifications fall on, or are latest at, that
 * moment. Most expected counts and types depend on notifications already in the test data, plus
 * the rows a test saves and flushes first. Within a test the same calendar is reused, so later
 * steps inherit its time zone and milliseconds.
 */
package persistence;

import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceNotification;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.persistence.ServiceNotificationDAO;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import junit.framework.Assert;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ServiceNotificationDAOTest extends DAOTestBase<ServiceNotification> {

    @Autowired
    private ServiceNotificationDAO dao;

    /**
     * init resets this before each test. Calendar.set(year, month, day, hour, minute, second)
     * leaves the millisecond field untouched, so every date built from it carries the milliseconds
     * of the moment init ran.
     */
    private Calendar calendar;

    @Autowired
    ServiceInstanceDao serviceInstanceDao;

    /**
     * Service instance with id 1. It owns every notification created here and is the filter in the
     * per-instance queries.
     */
    private ServiceInstance defaultServiceInstance;

    /**
     * Hands dao to the base as the post-construct callback, which runs after field injection,
     * rather than before each test as init does.
     */
    @PostConstruct
    public void initClass() {
        setDao(dao);
    }

    @Before
    public void init() {
        calendar = Calendar.getInstance();
        defaultServiceInstance = serviceInstanceDao.find(1L);
    }

    /**
     * Builds a DISRUPTION notification with the base's root user. Its recordedOn is put in the
     * shared closure map so validate can compare the reloaded value with the time set at creation.
     */
    @Override
    protected ServiceNotification createEntity() throws Exception {
        ServiceNotification notification = new ServiceNotification(getRootUser(),
                ServiceNotification.Type.DISRUPTION, "subject", "description",
                defaultServiceInstance);
        closure.put("recordedOn", notification.getRecordedOn());
        return notification;
    }

    @Override
    protected ServiceNotification copyEntity(ServiceNotification entity) throws Exception {
        // Uses the entity's own clone rather than returning the same reference.
        return entity.clone();
    }

    @Override
    protected void updateEntity(ServiceNotification entity) throws Exception {
        // no updates
    }

    @Override
    protected void validate(ServiceNotification notification) throws Exception {
        Assert.assertEquals(ServiceNotification.Type.DISRUPTION, notification.getNotificationType());
        // The expected time is cut to whole seconds, so the stored value must have second
        // precision. For example, 12345 ms gives 12345 / 1000 * 1000 = 12000.
        Assert.assertEquals(((Date) closure.get("recordedOn")).getTime() / 1000 * 1000,
                notification.getRecordedOn().getTime());
    }

    @Override
    protected void validateUpdate(ServiceNotification notification) throws Exception {
        // no updates
    }

    /**
     * Saves a DISRUPTION whose planned and recorded times are all 7 August 2011 00:00 local time.
     * It then steps through 8 to 11 August, asking getLatestNotification which notification is
     * latest at each moment. The expected types come from the test data together with that row.
     */
    @Test
    public void testGetLatestNotification() throws Exception {
        ServiceNotification notification2 = null;

        calendar.set(2011, Calendar.AUGUST, 7, 0, 0, 0);

        Date start_date = calendar.getTime();

        notification2 = createEntity();
        notification2.setPlannedStart(start_date);
        notification2.setPlannedEnd(start_date);
        notification2.setRecordedOn(start_date);
        // flush pushes the insert to the database so the DAO queries below can see it.
        dao.save(notification2);
        dao.flush();

        calendar.set(2011, Calendar.AUGUST, 8, 1, 0, 0);
        ServiceNotification notification = dao.getLatestNotification(calendar.getTime(), null, false);

        calendar.set(2011, Calendar.AUGUST, 8, 15, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.RESOLUTION,
                notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 8, 19, 59, 59);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 8, 23, 59, 59);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 9, 23, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());
        // Loading recordedOn into the calendar checks that the ISSUE returned at 9 August 23:00
        // was recorded on the 8th, and that the lookup left that date unchanged. The next set call
        // overwrites the date fields again.
        calendar.setTime(notification.getRecordedOn()); // assert recorded on date doesn't change
        Assert.assertEquals(8, calendar.get(Calendar.DAY_OF_MONTH));

        calendar.set(2011, Calendar.AUGUST, 10, 3, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 10, 10, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.DISRUPTION, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 10, 12, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.RESOLUTION, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 11, 8, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());
        // Here the ISSUE returned on the 11th was recorded that same day, unlike the one found on
        // the 9th.
        calendar.setTime(notification.getRecordedOn()); // assert recorded on date doesn't change
        Assert.assertEquals(11, calendar.get(Calendar.DAY_OF_MONTH));

        calendar.set(2011, Calendar.AUGUST, 11, 13, 0, 0);
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.DISRUPTION, notification.getNotificationType());

        // timezone checks

        calendar.set(2011, Calendar.AUGUST, 11, 5, 0, 0);
        // Once switched to a fixed offset, the calendar stays in that zone for all remaining
        // steps. These checks expect DISRUPTION at two moments in GMT-08:00 and at one in
        // GMT+08:00, and ISSUE at 9 August 00:00 in GMT+08:00.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT-08:00"));
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.DISRUPTION, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 9, 23, 0, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT-08:00"));
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);

        Assert.assertEquals(ServiceNotification.Type.DISRUPTION, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 10, 15, 0, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.DISRUPTION, notification.getNotificationType());

        calendar.set(2011, Calendar.AUGUST, 9, 0, 0, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        notification = dao.getLatestNotification(calendar.getTime(), null, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());

        // default service instance
        calendar.set(2011, Calendar.AUGUST, 9, 0, 0, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        // Same moment as the previous query, now filtered by the default instance; the expected
        // type matches the unfiltered result.
        notification = dao.getLatestNotification(calendar.getTime(), defaultServiceInstance, false);
        Assert.assertNotNull(notification);
        Assert.assertEquals(ServiceNotification.Type.ISSUE, notification.getNotificationType());

    }

    /**
     * Tests listNotificationsForDate, which takes a date and a time-zone ID. Every result for 8
     * August in GMT must be recorded on the same day as the date passed.
     */
    @Test
    public void testNotifications() throws Exception {
        ServiceNotification notification = null;

        calendar.set(2011, Calendar.AUGUST, 8, 0, 0, 0);

        Date start_date = calendar.getTime();

        // This row, at 8 August 00:00 local time, adds to the test data rows counted below.
        notification = createEntity();
        notification.setPlannedStart(start_date);
        notification.setPlannedEnd(start_date);
        notification.setRecordedOn(start_date);
        dao.save(notification);
        dao.flush();

        calendar.set(2011, Calendar.AUGUST, 8, 0, 0, 0);
        Date start = calendar.getTime();
        List<ServiceNotification> notifications = dao.listNotificationsForDate(start, "GMT", null,
                null);
        // Four rows for 8 August in GMT, the first of them an ISSUE.
        Assert.assertEquals(4, notifications.size());
        Assert.assertEquals(ServiceNotification.Type.ISSUE,
                notifications.get(0).getNotificationType());

        for (ServiceNotification serviceNotification : notifications) {
            // DateUtils.isSameDay compares year and day of year in the default time zone, so this
            // check uses local days even though the query used GMT.
            Assert.assertTrue(DateUtils.isSameDay(start, serviceNotification.getRecordedOn()));
        }

        calendar.set(2011, Calendar.AUGUST, 9, 0, 0, 0);
        start = calendar.getTime();
        notifications = dao.listNotificationsForDate(start, "GMT", null, null);
        // Nothing falls on 9 August in GMT, and the filtered query below expects none either.
        Assert.assertEquals(0, notifications.size());

        // service instance version
        calendar.set(2011, Calendar.AUGUST, 9, 0, 0, 0);
        start = calendar.getTime();
        notifications = dao.listNotificationsForDate(start, "GMT", null, defaultServiceInstance);
        Assert.assertEquals(0, notifications.size());

        // timezone checks
        ServiceNotification notification2 = null;
        // "Etc/GMT+8" is eight hours behind GMT, because the Etc zones invert the sign. So 9
        // August 00:00 here is 9 August 08:00 GMT.
        Calendar indcal = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+8"));
        indcal.set(2011, Calendar.AUGUST, 9, 0, 0, 0);

        Date start_date2 = indcal.getTime();
        notification2 = createEntity();
        notification2.setPlannedStart(start_date2);
        notification2.setPlannedEnd(start_date2);
        notification2.setRecordedOn(start_date2);
        dao.save(notification2);
        dao.flush();

        start = indcal.getTime();
        indcal.set(2011, Calendar.AUGUST, 9, 0, 0, 0);
        start = indcal.getTime();
        notifications = dao.listNotificationsForDate(start, "Etc/GMT+8", null, null);
        // The query for that day in the same zone expects two rows, although the GMT query for 9
        // August above found none before this insert.
        Assert.assertEquals(2, notifications.size());

        // time zone east of GMT
        Calendar indcal1 = Calendar.getInstance(TimeZone.getTimeZone("Australia/Sydney"));
        // Sydney is ahead of GMT, so its 8 August begins during 7 August GMT. The expected count
        // here is 3, not the 4 found for the GMT day.
        indcal1.set(2011, Calendar.AUGUST, 8, 0, 0, 0);
        start = indcal1.getTime();
        notifications = dao.listNotificationsForDate(start, "Australia/Sydney", null, null);
        Assert.assertEquals(3, notifications.size());
    }

    /**
     * Saves four planned windows for the default instance. Each listPlannedNotifications variant
     * must return exactly those four, all MAINTENANCE, each ending after now and after its own
     * start.
     */
    @Test
    public void testPlannedNotifications() throws Exception {
        Date now = calendar.getTime();
        // form planned downtimes
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        Date start = calendar.getTime();
        calendar.add(Calendar.HOUR_OF_DAY, 5);
        Date end = calendar.getTime();

        ServiceNotification notification = new ServiceNotification(getRootUser(), start, end,
                "planned", "planned down time", defaultServiceInstance);
        dao.save(notification);

        // Each later window starts 2 to 6 days after the previous end (nextInt(5) gives 0 to 4,
        // plus 2) and lasts 1 to 5 hours. So the windows never overlap and all lie in the future.
        for (int i = 0; i < 3; i++) {
            calendar.add(Calendar.DATE, random.nextInt(5) + 2);
            start = calendar.getTime();
            calendar.add(Calendar.HOUR_OF_DAY, random.nextInt(5) + 1);
            end = calendar.getTime();
            notification = new ServiceNotification(getRootUser(), start, end, "planned",
                    "planned down time", defaultServiceInstance);
            dao.save(notification);
        }
        dao.flush();
        // With both arguments null the result must be exactly the four windows saved here, so the
        // test data must hold none that this query returns.
        List<ServiceNotification> notifications = dao.listPlannedNotifications(null, null);
        Assert.assertEquals(4, notifications.size());

        for (ServiceNotification notify : notifications) {
            Assert.assertEquals(ServiceNotification.Type.MAINTENANCE,
                    notify.getNotificationType());
            Assert.assertTrue(now.before(notify.getPlannedEnd()));
            Assert.assertTrue(notify.getPlannedEnd().after(notify.getPlannedStart()));
            Assert.assertEquals("planned", notify.getSubject());
        }

        // filtered by service instance
        List<ServiceNotification> notifications2 = dao.listPlannedNotifications(
                defaultServiceInstance, null);
        // Filtering by the default instance keeps all four, since every window was saved for it.
        Assert.assertEquals(4, notifications2.size());

        for (ServiceNotification notify : notifications2) {
            Assert.assertEquals(ServiceNotification.Type.MAINTENANCE,
                    notify.getNotificationType());
            Assert.assertTrue(now.before(notify.getPlannedEnd()));
            Assert.assertTrue(notify.getPlannedEnd().after(notify.getPlannedStart()));
            Assert.assertEquals("planned", notify.getSubject());

        }

        // filtered by service instance, single-argument variant
        List<ServiceNotification> notifications3 = dao.listPlannedNotifications(
                defaultServiceInstance);
        // The one-argument form must give the same four as the two-argument form with a null
        // second argument.
        Assert.assertEquals(4, notifications3.size());

        for (ServiceNotification notify : notifications3) {
            Assert.assertEquals(ServiceNotification.Type.MAINTENANCE,
                    notify.getNotificationType());
            Assert.assertTrue(now.before(notify.getPlannedEnd()));
            Assert.assertTrue(notify.getPlannedEnd().after(notify.getPlannedStart()));
            Assert.assertEquals("planned", notify.getSubject());

        }

    }

    /**
     * Expects all seven notifications of the test data when no filter is given.
     */
    @Test
    public void testlistAllNotifications() throws Exception {
        List<ServiceNotification> notifications = dao.listAllNotifications(null);
        Assert.assertEquals(7, notifications.size());
    }

    /**
     * The per-instance listing for the default instance expects seven, the same count as the
     * unfiltered listing.
     */
    @Test
    public void testlistNotificationsByZone() throws Exception {

        List<ServiceNotification> notifications = null;

        notifications = dao.listNotificationsByServiceInstance(defaultServiceInstance, null);
        Assert.assertEquals(7, notifications.size());
    }

    /**
     * Looks up the just-saved DISRUPTION by its id and expects an object equal to the one saved.
     */
    @Test
    public void testgetPlannedNotification() throws Exception {
        ServiceNotification newnotification = createEntity();
        dao.save(newnotification);
        dao.flush();
        ServiceNotification notification = dao.getPlannedNotification(newnotification.getId());
        Assert.assertTrue(notification.equals(newnotification));
    }

    /**
     * Saves one notification at 8 August 00:00 local time. listAllNotificationsForDate, given that
     * date, a null second argument and the default instance, must return exactly one.
     */
    @Test
    public void testlistAllNotificationsForDate() throws Exception {
        List<ServiceNotification> notifications = null;
        ServiceNotification notification = null;
        calendar.set(2011, Calendar.AUGUST, 8, 0, 0, 0);
        Date start = calendar.getTime();

        notification = createEntity();
        notification.setPlannedStart(start);
        notification.setPlannedEnd(start);
        notification.setRecordedOn(start);
        dao.save(notification);
        dao.flush();
        notifications = dao.listAllNotificationsForDate(start, null, defaultServiceInstance);
        Assert.assertNotNull(notifications);
        Assert.assertEquals(1, notifications.size());

    }

    /**
     * The type-based constructor rejects MAINTENANCE, so that type can come only from the
     * constructor taking a planned start and end.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testConstructorBadArg() throws Exception {
        // bad argument
        new ServiceNotification(getRootUser(), ServiceNotification.Type.MAINTENANCE, "test",
                "test",defaultServiceInstance);
    }

    /**
     * The type-based constructor keeps the given type, subject and description; the start/end
     * constructor sets MAINTENANCE.
     */
    @Test
    public void testConstructors() throws Exception {
        // type-based constructor
        ServiceNotification notification = new ServiceNotification(getRootUser(),
                ServiceNotification.Type.DISRUPTION, "test", "test", defaultServiceInstance);

        Assert.assertEquals(ServiceNotification.Type.DISRUPTION,
                notification.getNotificationType());
        Assert.assertEquals("test", notification.getSubject());
        Assert.assertEquals("test", notification.getDescription());

        // planned start/end constructor
        notification = new ServiceNotification(getRootUser(), new Date(), new Date(), "test", "test",
                defaultServiceInstance);

        Assert.assertEquals(ServiceNotification.Type.MAINTENANCE,
                notification.getNotificationType());
        Assert.assertEquals("test", notification.getSubject());
        Assert.assertEquals("test", notification.getDescription());

    }

}
