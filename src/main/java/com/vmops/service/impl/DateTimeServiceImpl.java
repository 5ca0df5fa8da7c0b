/*
 * Supplies the current system time as a named bean, so services read the clock through one
 * injectable point.
 */
package com.vmops.service.impl;

import java.util.Date;

import org.springframework.stereotype.Service;

import com.vmops.service.DateTimeService;

@Service("dateTimeService")
public class DateTimeServiceImpl implements DateTimeService {

    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}
