/*
 * Records every AuditLogEvent the context publishes, in arrival order, for tests to inspect.
 */
package common;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationListener;

import com.vmops.model.AuditLogEvent;

/**
 * Collects the audit log events published in the context, in order.
 */
public class MockAuditLogEventListener implements ApplicationListener<AuditLogEvent> {

    private final List<AuditLogEvent> events = new ArrayList<AuditLogEvent>();

    @Override
    public void onApplicationEvent(AuditLogEvent event) {
        events.add(event);
    }

    /**
     * Returns the live list, so events added later show up in it; clear empties it.
     */
    public List<AuditLogEvent> getEvents() {
        return events;
    }

    public void clear() {
        events.clear();
    }
}
