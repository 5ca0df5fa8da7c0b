package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Channel;
import com.vmops.persistence.ChannelDAO;
import com.vmops.service.ChannelService;

@Service
@Transactional
public class ChannelServiceImpl implements ChannelService {

    @Autowired
    private ChannelDAO channelDAO;

    @Override
    public Channel getDefaultServiceProviderChannel() {
        return channelDAO.getDefaultChannel();
    }
}
