package com.citrix.cpbm.billing.export.stream;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;

/**
 * A source of exported data: initialize prepares a run for the stream's configuration, getData
 * returns the run's result (which StreamExportService.process writes), cleanup ends the run.
 */
public interface Stream {

    /** The name of the stream's configuration. */
    String getStreamName();

    /**
     * DailyStream refuses a null configuration, or one named after another stream, here and in
     * getData.
     */
    void initialize(StreamConfigurationInstance configuration);

    Object getData(StreamConfigurationInstance configuration);

    void cleanup();
}
