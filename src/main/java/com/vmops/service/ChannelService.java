package com.vmops.service;

import java.util.Date;

import com.vmops.model.Channel;
import com.vmops.model.Revision;

/**
 * Channels and the revisions of their price lists; a future revision takes effect only through
 * setRevisionDate.
 */
public interface ChannelService {

    /** The channel through which the service provider signs accounts up unless another is named. */
    Channel getDefaultServiceProviderChannel();

    /** The revision of the channel's prices being prepared: not yet in effect. Made if there is none. */
    Revision getFutureRevision(Channel channel);

    /** Puts the channel's future revision into effect from the date. */
    void setRevisionDate(Date date, Channel channel);
}
