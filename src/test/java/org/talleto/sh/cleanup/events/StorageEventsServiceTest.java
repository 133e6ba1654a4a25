/*
 * Exercises the queries the storage events service runs on its table. One test checks how
 * getEventsAfter cuts off at the delay and how an appended event reads back through the queue
 * registrar. The other checks the latest-event lookups, the counts and the deletes by SHA-1, by
 * hint and by cursor.
 */
package org.talleto.sh.cleanup.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.repo.event.EventInfo;
import org.talleto.sh.GcTestBase;
import org.talleto.storage.event.StorageEventInfo;

class StorageEventsServiceTest extends GcTestBase {

    @Test
    void eventsAfterStopAtTheFirstYoungerThanTheDelayAndCarryWhatTheQueueReadsBack() throws Exception {
        set(ConstantValues.gcEventsCleanupDelayMillis, 60000);
        start();
        StorageEventInfo.Data data = StorageEventInfo.Data.empty();
        // The binary-sync flag and one retry increment are set here and must survive the round
        // trip.
        data.setBinarySync(true);
        StorageEventsService service = bean(StorageEventsService.class);
        service.appendEvents(List.of(new StorageEventInfo(EventType.delete, sha1('a'), sha256('a'), 10, data)
                .copyAndIncrementRetryCount()));
        // Resets the appended event to timestamp 0 so it is older than the 60-second delay.
        sql("UPDATE storage_events SET timestamp = 0");
        // b is stamped now, younger than the delay, and c at 0 comes after it.
        addEvent('b', System.currentTimeMillis());
        addEvent('c', 0);

        List<EventInfo> events = service.getEventsAfter(0, null, null, 10, "GC");

        // Only a comes back: the scan stops at b, so c is never reached even though it is old
        // enough.
        assertEquals(1, events.size());
        StorageEventInfo readBack = bean(StorageEventsQueueConfigurationRegistrar.class)
                .toStorageEventInfo(events).getFirst();
        // The expected record has 1 and 0 as its first two values, plus the same flag and a count
        // of 1 as set above.
        assertEquals(new StorageEventInfo(1, 0, EventType.delete, sha1('a'), sha256('a'), 10,
                new StorageEventInfo.Data(true, 1)), readBack);
    }

    @Test
    void countsDeletesAndLatestEventsWorkOnTheTable() throws Exception {
        start();
        // Adds events 1 and 2 for a, 3 for b and 4 for c.
        for (char c : "aabc".toCharArray()) {
            addEvent(c, 0);
        }
        StorageEventsService service = bean(StorageEventsService.class);

        assertEquals(Set.of(2L, 3L), Set.copyOf(service.getLatestEventsBySHA1(List.of(sha1('a'), sha1('b')))
                .stream().map(StorageEventInfo::eventId).toList()));
        // One older event of a, id 1, is removed.
        assertEquals(1, service.deleteAllPreviousBySha1(sha1('a')));
        // Counting after id 2 finds ids 3 and 4.
        assertEquals(2, service.countEventsAfter(2, null, null));
        service.deleteHintsBySha(List.of(sha1('b')));
        // Removing b's hint drops id 3, which leaves ids 2 and 4.
        assertEquals(2, service.getEventsCount());
        // Removes the events up to id 2, so only id 4 is left.
        service.deleteByCursor(2);
        assertEquals(List.of(4L), service.getEventsAfter(0, null, null, 10, "GC").stream()
                .map(EventInfo::getEventId).toList());
    }
}
