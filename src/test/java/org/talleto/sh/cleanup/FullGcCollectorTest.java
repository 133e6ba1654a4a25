/*
 * Drives the full GC collector directly and checks what it deletes and what it reports. With batch
 * size 2, five binaries and a node on c, the run must delete the other four across several batches
 * and publish their SHA-256s. A second test runs fresh collectors one after another, first with an
 * iteration cap, then with a run-time limit of zero and then with a failure threshold. It checks
 * that each of these ends the run early and flags the report.
 */
package org.talleto.sh.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.sh.GcTestBase;
import org.talleto.sh.cleanup.full.FullGcCollector;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.fs.dao.BinariesGcDao;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

class FullGcCollectorTest extends GcTestBase {

    @Test
    void deletesOnlyUnreferencedBinariesOverSeveralBatches() throws Exception {
        set(ConstantValues.gcBatchSize, 2);
        start();
        for (char c : "abcde".toCharArray()) {
            addBinary(c);
        }
        // Only c has a node, so c is the one binary the full run must keep.
        addNode("libs", "c.jar", 'c');
        List<String> published = recordDeletedSha256s();

        // Uses the collector held by the service, while the second test builds its own with
        // newCollector.
        GarbageCollectorInfo report = ((GCServiceImpl) bean(GCService.class)).getFullGcCollector().start();

        assertEquals(4, report.getBinariesCleaned().get());
        // Four binaries of size 10 each make 40 bytes.
        assertEquals(40, report.getTotalSizeCleaned().get());
        assertEquals("COMPLETED", report.getStatus());
        assertTrue(binaryStored('c'));
        for (char c : "abde".toCharArray()) {
            assertFalse(binaryStored(c));
        }
        // Compared as sets, so the order of deletions across batches does not matter.
        assertEquals(Set.of(sha256('a'), sha256('b'), sha256('d'), sha256('e')), Set.copyOf(published));
    }

    @Test
    void limitsStopTheRunAndFlagTheReport() throws Exception {
        set(ConstantValues.gcBatchSize, 1);
        set(ConstantValues.gcNumberOfWorkersThreads, 1);
        start();
        for (char c : "abcdef".toCharArray()) {
            addBinary(c);
        }

        set(ConstantValues.gcBinariesToDeleteIterationAmount, 2);
        // With batch size 1 and a cap of 2, the run is expected to stop after two binaries, which
        // leaves four.
        GarbageCollectorInfo capped = newCollector().start();
        assertTrue(capped.isInterruptedByMaxNumberOfIterations());
        assertEquals(2, capped.getBinariesCleaned().get());
        assertEquals("INTERRUPTED", capped.getStatus());
        // Cleared so that the later runs are not capped as well.
        System.clearProperty(ConstantValues.gcBinariesToDeleteIterationAmount.name());

        set(ConstantValues.gcMaxRunTimeMinutes, 0);
        // With a maximum run time of 0 minutes, the run is expected to stop before deleting
        // anything.
        GarbageCollectorInfo timedOut = newCollector().start();
        assertTrue(timedOut.isInterruptedByMaxRunTime());
        assertEquals(0, timedOut.getBinariesCleaned().get());
        System.clearProperty(ConstantValues.gcMaxRunTimeMinutes.name());

        // The filestore is a file, so deleting a binary's file fails.
        context.close();
        set(ConstantValues.filestoreDir, Files.createFile(filestore.resolve("not-a-folder")));
        set(ConstantValues.gcFailCountThreshold, 2);
        set(ConstantValues.gcBatchSize, 4);
        // Rebuilds the context with a plain file as the filestore; the seeded rows survive because
        // the database outlives its connections.
        start();
        GarbageCollectorInfo failing = newCollector().start();
        // With a threshold of 2, the run is expected to stop at its second failure.
        assertEquals(2, failing.getFailures().get());
        assertTrue(failing.maxFailuresReached());
        assertEquals("FAILED", failing.getStatus());
        // Four rows were left after the capped run; with the failing run, the test expects two of
        // them to remain.
        assertEquals(2, count("SELECT COUNT(*) FROM binaries"));
    }

    /**
     * Builds a separate collector from the current context's beans for each run.
     */
    private FullGcCollector newCollector() {
        return new FullGcCollector(bean(GCService.class), bean(StorageService.class), bean(BinariesGcDao.class));
    }
}
