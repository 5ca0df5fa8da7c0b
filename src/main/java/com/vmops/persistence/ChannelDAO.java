package com.vmops.persistence;

import com.vmops.model.Channel;

public interface ChannelDAO extends GenericDAO<Channel> {
}
