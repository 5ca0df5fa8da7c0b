package com.vmops.service;

/**
 * Numbers drawn from the database's sequences.
 */
public interface SequenceService {

    /**
     * The next number of the named sequence; each call draws a new one.
     */
    Long nextValue(String sequenceName);
}
