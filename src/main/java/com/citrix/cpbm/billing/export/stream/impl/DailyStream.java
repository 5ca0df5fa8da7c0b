package com.citrix.cpbm.billing.export.stream.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.Stream;
import com.vmops.service.DateTimeService;
import com.vmops.utils.DateUtils;

/**
 * A stream of the records of one GMT day: initialize fixes the day before the clock's today,
 * getData selects that day's records, cleanup forgets the day. A stream serves one run at a time.
 */
public abstract class DailyStream implements Stream {

    private final String streamName;

    @Autowired
    private DateTimeService dateTimeService;

    /** The parameters "start" and "end" of the day's queries, or null outside a run. */
    private Map<String, Object> day;

    protected DailyStream(String streamName) {
        this.streamName = streamName;
    }

    @Override
    public String getStreamName() {
        return streamName;
    }

    @Override
    public void initialize(StreamConfigurationInstance configuration) {
        checkConfiguration(configuration);
        // GMT has no daylight saving, so going back one DATE is always 24 hours, and the bounds do
        // not move with the server's zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(dateTimeService.getCurrentDate());
        // Taken before the calendar goes back a day. The queries exclude end, so a record stamped
        // exactly then falls to the next run.
        Date end = DateUtils.truncate(calendar).getTime();
        calendar.add(Calendar.DATE, -1);
        day = new HashMap<String, Object>();
        day.put("start", calendar.getTime());
        day.put("end", end);
    }

    @Override
    public Object getData(StreamConfigurationInstance configuration) {
        checkConfiguration(configuration);
        if (day == null) {
            throw new IllegalStateException(streamName + " is not initialized");
        }
        // A copy, so select may add parameters of its own without changing the run's bounds.
        return select(new HashMap<String, Object>(day));
    }

    @Override
    public void cleanup() {
        day = null;
    }

    /** The result of the day whose bounds the parameters "start" (inclusive) and "end" hold. */
    protected abstract Object select(Map<String, Object> day);

    private void checkConfiguration(StreamConfigurationInstance configuration) {
        // A null configuration, or one of another stream, is refused before any query is made.
        if (configuration == null || !streamName.equals(configuration.getName())) {
            throw new IllegalArgumentException("Not a configuration of " + streamName);
        }
    }
}
