/*
 * Runs the first GC iteration of a new database over binaries that have nodes in the trash
 * repository. With the events cleanup off, the run is expected to empty the trash, delete only the
 * binaries nothing else refers to and record no events. With the events cleanup on, it empties the
 * trash but keeps both binaries and records one delete event for each. A third test puts failing
 * deletions against the failure threshold.
 */
package org.talleto.sh.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.GcTestBase;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

/**
 * The first run of a new database is iteration 1: a minor GC.
 */
class MinorGcCollectorTest extends GcTestBase {
    /**
     * Repository key under which the tests add nodes that sit in the trash.
     */
    private static final String TRASH = TrashService.TRASH_REPO;

    @Test
    void withoutEventsGcDeletesTheUnreferencedBinariesOfTrashItems() throws Exception {
        set(ConstantValues.gcEventsCleanupEnabled, false);
        // The events cleanup is off, so the minor run has to delete binaries itself.
        start();
        addBinary('a');
        addNode(TRASH, "libs/a.jar", 'a');
        addBinary('b');
        addNode(TRASH, "libs/b.jar", 'b');
        // b also has a node outside the trash, so it must survive.
        addNode("libs", "b.jar", 'b');
        List<String> published = recordDeletedSha256s();

        GarbageCollectorInfo report = bean(GCService.class).startGarbageCollect();

        assertEquals(0, count("SELECT COUNT(*) FROM nodes WHERE repo = ?", TRASH));
        assertFalse(binaryStored('a'));
        assertTrue(binaryStored('b'));
        assertEquals(1, report.getBinariesCleaned().get());
        // Only a's deletion is published.
        assertEquals(List.of(sha256('a')), published);
        // With the events cleanup off, no events are recorded.
        assertEquals(0, count("SELECT COUNT(*) FROM storage_events"));
    }

    @Test
    void withEventsGcLeavesTheBinariesToTheirDeleteEvents() throws Exception {
        set(ConstantValues.gcEventsCleanupContinuesTriggerEnabled, false);
        // With the continuous trigger off, the test expects both binaries to remain after the run.
        start();
        addBinary('a');
        addNode(TRASH, "libs/a.jar", 'a');
        addBinary('b');
        addNode(TRASH, "libs/b.jar", 'b');

        GarbageCollectorInfo report = bean(GCService.class).startGarbageCollect();

        assertEquals(0, count("SELECT COUNT(*) FROM nodes WHERE repo = ?", TRASH));
        assertTrue(binaryStored('a'));
        assertTrue(binaryStored('b'));
        // Two trash nodes give two event candidates and no deleted binaries.
        assertEquals(2, report.getEventsGcCandidates().get());
        assertEquals(0, report.getBinariesCleaned().get());
        // Each binary gets exactly one delete event.
        assertEquals(1, count("SELECT COUNT(*) FROM storage_events WHERE sha1 = ? AND type = 'delete'", sha1('a')));
        assertEquals(1, count("SELECT COUNT(*) FROM storage_events WHERE sha1 = ? AND type = 'delete'", sha1('b')));
    }

    @Test
    void failingActionsCountUntilTheProviderStops() throws Exception {
        // The filestore is a file, so deleting a binary's file fails.
        set(ConstantValues.filestoreDir, Files.createFile(filestore.resolve("not-a-folder")));
        set(ConstantValues.gcEventsCleanupEnabled, false);
        set(ConstantValues.gcFailCountThreshold, 2);
        set(ConstantValues.gcBatchSize, 1);
        // Batch size 1 and a threshold of 2 are set before start.
        start();
        for (char c : "abc".toCharArray()) {
            // Adds rows only, with no file on disk.
            sql("INSERT INTO binaries VALUES (?, ?, NULL, 10)", sha1(c), sha256(c));
            addNode(TRASH, "libs/" + c + ".jar", c);
        }

        GarbageCollectorInfo report = bean(GCService.class).startGarbageCollect();

        // The run stops at the second failure, so one of the three trash nodes remains.
        assertEquals(2, report.getFailures().get());
        assertEquals("FAILED", report.getStatus());
        assertEquals(1, count("SELECT COUNT(*) FROM nodes WHERE repo = ?", TRASH));
    }
}
