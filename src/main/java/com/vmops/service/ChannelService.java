package com.vmops.service;

import com.vmops.model.Channel;

public interface ChannelService {

    /** The channel through which the service provider signs accounts up unless another is named. */
    Channel getDefaultServiceProviderChannel();
}
