/*
 * Records every PortalEvent the context publishes, in arrival order, so tests can assert what was
 * published.
 */
package common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationListener;

import com.vmops.event.PortalEvent;

/**
 * Collects the portal events published in the context, in order.
 */
public class MockApplicationListener implements ApplicationListener<PortalEvent> {

    private final List<PortalEvent> events = new ArrayList<PortalEvent>();

    @Override
    public void onApplicationEvent(PortalEvent event) {
        events.add(event);
    }

    /**
     * Returns the live list, not a copy; call clear between tests.
     */
    public List<PortalEvent> getEvents() {
        return events;
    }

    public void clear() {
        events.clear();
    }
}
