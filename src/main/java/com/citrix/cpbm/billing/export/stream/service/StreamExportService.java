package com.citrix.cpbm.billing.export.stream.service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;

/**
 * Each process call appends, so giving the same data twice writes it twice.
 */
public interface StreamExportService {

    /** The configuration of the named stream, or null. */
    StreamConfigurationInstance getStreamConfiguration(String streamName);

    /** Appends the data, a stream's result or any other object, to the configured output. */
    void process(Object data, StreamConfigurationInstance configuration);
}
