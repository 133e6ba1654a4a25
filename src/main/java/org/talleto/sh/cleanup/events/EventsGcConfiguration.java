/*
 * Event GC in minor runs requires the events cleanup setting and a system property that is unset
 * or parses as true.
 */
package org.talleto.sh.cleanup.events;

import lombok.experimental.UtilityClass;

import org.talleto.common.ConstantValues;

@UtilityClass
public class EventsGcConfiguration {

    public boolean useEventGCinMinorGC() {
        return ConstantValues.gcEventsCleanupEnabled.getBoolean()
                && Boolean.parseBoolean(System.getProperty("artifactory.gc.minor.use_event_gc", "true"));
    }
}
