/*
 * Triggers the GC queue over storage_events and checks which binaries it deletes, which duplicate
 * and older events it drops and how it retries failed deletions. After each trigger it reads the
 * counts recorded in EventGcMetric. Each test checks the results right after the trigger call
 * returns.
 */
package org.talleto.sh.cleanup.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.sh.GcTestBase;

/**
 * Events queued at time 0 are past any delay.
 */
class StorageEventsQueueTest extends GcTestBase {

    private void triggerGcQueue() {
        // Runs the internal GC queue for the GC cursor.
        bean(QueueTriggeringService.class)
                .triggerQueues(StorageEventsTriggerServiceImpl.JFROG_GC_INTERNAL, QueueCursorType.GC);
    }

    @Test
    void queuedEventsDeleteTheBinariesThatNothingReferences() throws Exception {
        start();
        addBinary('a');
        addBinary('b');
        // b's event is consumed, but b has a node and must be kept.
        addNode("libs", "b.jar", 'b');
        addEvent('a', 0);
        // Both events have timestamp 0.
        addEvent('b', 0);
        List<String> published = recordDeletedSha256s();

        triggerGcQueue();

        assertFalse(binaryStored('a'));
        assertTrue(binaryStored('b'));
        assertEquals(List.of(sha256('a')), published);
        // Both events are removed from the table, including the one whose binary was kept.
        assertEquals(0, count("SELECT COUNT(*) FROM storage_events"));
        EventGcMetric metric = bean(EventGcMetric.class);
        // The queue handles two events and deletes one binary of size 10.
        assertEquals(2, metric.getEventsCount());
        assertEquals(1, metric.getDeleteBinariesCount());
        assertEquals(10, metric.getCleanedBytes());
    }

    @Test
    void duplicatesInTheBatchAndOlderRowsOfANewerEventAreDropped() throws Exception {
        set(ConstantValues.gcBatchSize, 3);
        start();
        addBinary('a');
        addBinary('b');
        addEvent('a', 0);
        addEvent('a', 0);
        addEvent('b', 0);
        addEvent('b', 0);

        triggerGcQueue();

        assertFalse(binaryStored('a'));
        assertFalse(binaryStored('b'));
        assertEquals(0, count("SELECT COUNT(*) FROM storage_events"));
        EventGcMetric metric = bean(EventGcMetric.class);
        // The expected counts are two events handled, two duplicates dropped, one older row
        // squashed and two binaries deleted.
        assertEquals(2, metric.getEventsCount());
        assertEquals(2, metric.getDedupCount());
        assertEquals(1, metric.getSquashedCount());
        assertEquals(2, metric.getDeleteBinariesCount());
    }

    @Test
    void aFailedDeletionIsRetriedUntilItsRetriesAreExhausted() throws Exception {
        // The filestore is a file, so deleting a binary's file fails; retries are queued now, and a
        // negative delay hands them out at once.
        set(ConstantValues.filestoreDir, Files.createFile(filestore.resolve("not-a-folder")));
        set(ConstantValues.gcEventsCleanupDelayMillis, -1);
        set(ConstantValues.gcEventsMaxReties, 2);
        start();
        // a has only an event, with no binary row or file.
        addEvent('a', 0);

        triggerGcQueue();

        EventGcMetric metric = bean(EventGcMetric.class);
        // With at most 2 retries, the test expects three events handled, two failed deletions, one
        // exhausted retry and an empty table at the end.
        assertEquals(3, metric.getEventsCount());
        assertEquals(2, metric.getDeleteFailuresCount());
        assertEquals(1, metric.getRetryExhaustedCount());
        assertEquals(0, count("SELECT COUNT(*) FROM storage_events"));
    }
}
