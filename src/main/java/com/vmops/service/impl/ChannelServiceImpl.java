/*
 * Manages a channel's pending price revision: getFutureRevision finds or creates the revision not
 * yet in force, judged against the injected clock, and setRevisionDate schedules that revision.
 */
package com.vmops.service.impl;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.Channel;
import com.vmops.model.Revision;
import com.vmops.persistence.ChannelDAO;
import com.vmops.service.ChannelService;
import com.vmops.service.DateTimeService;

@Service
@Transactional
public class ChannelServiceImpl implements ChannelService {

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    public Channel getDefaultServiceProviderChannel() {
        return channelDAO.getDefaultChannel();
    }

    @Override
    public Revision getFutureRevision(Channel channel) {
        Date now = dateTimeService.getCurrentDate();
        // Returns the first revision, in the channel's collection order, with no start date or a
        // start after now; a revision starting exactly now counts as already in force.
        for (Revision revision : channel.getRevisions()) {
            if (revision.getStartDate() == null || revision.getStartDate().after(now)) {
                return revision;
            }
        }
        // With no pending revision, a new one is added to the channel and the channel is saved.
        Revision revision = new Revision(channel);
        channel.getRevisions().add(revision);
        channelDAO.save(channel);
        return revision;
    }

    @Override
    public void setRevisionDate(Date date, Channel channel) {
        // Dates the pending revision, creating one first if none exists.
        getFutureRevision(channel).setStartDate(date);
    }
}
