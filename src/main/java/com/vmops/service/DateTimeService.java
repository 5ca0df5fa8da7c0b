package com.vmops.service;

import java.util.Date;

/**
 * The portal's clock: every "now" of the business rules comes from here.
 */
public interface DateTimeService {

    /**
     * Use this, not new Date(), wherever a rule compares against now.
     */
    Date getCurrentDate();
}
