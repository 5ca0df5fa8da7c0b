/*
 * Hibernate persistence for channels, adding a look-up of the one channel whose defaultChannel
 * flag is true.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Channel;
import com.vmops.persistence.ChannelDAO;

@Repository
public class ChannelDAOImpl extends GenericHibernateDAO<Channel> implements ChannelDAO {

    @Override
    public Channel getDefaultChannel() {
        return findUnique("defaultChannel", true);
    }
}
