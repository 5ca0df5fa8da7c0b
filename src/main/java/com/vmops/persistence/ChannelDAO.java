package com.vmops.persistence;

import com.vmops.model.Channel;

/**
 * Channel look-ups, adding the default channel to the generic operations.
 */
public interface ChannelDAO extends GenericDAO<Channel> {

    /** The channel of accounts that sign up without naming one. */
    Channel getDefaultChannel();
}
