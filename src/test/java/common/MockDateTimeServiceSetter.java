package common;

import java.util.Date;

import com.vmops.service.DateTimeService;

/**
 * The clock of the tests: it runs on from whatever date it was last set to.
 */
public class MockDateTimeServiceSetter implements DateTimeService {

    private volatile long offset;

    public void setCurrentDate(Date date) {
        // Keeps only the gap to the real clock, so once 10:00 is set, a minute later reads 10:01.
        offset = date.getTime() - System.currentTimeMillis();
    }

    @Override
    public Date getCurrentDate() {
        return new Date(System.currentTimeMillis() + offset);
    }
}
