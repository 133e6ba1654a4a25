/*
 * Checks how the GC service chooses between a minor (trash and binaries) run and a full run, based
 * on the iteration counter in the configs table. It also checks how each kind of run changes that
 * counter and what the sharding balancer task writes to standard error. With skip 2 the stored
 * counter goes to 1 after the first minor run and back to 0 after the next, full, run. Forced full
 * runs and a trashcan that is turned off both lead to full runs. An unreadable counter is never
 * overwritten.
 */
package org.talleto.sh.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.sh.GcTestBase;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

class GCServiceTest extends GcTestBase {

    @Test
    void runsMinorThenFullAsTheStoredCounterCycles() throws Exception {
        set(ConstantValues.gcSkipFullGcBetweenMinorIterations, 2);
        start();
        addBinary('a');
        GCService gcService = bean(GCService.class);

        GarbageCollectorInfo first = gcService.startGarbageCollect();
        assertEquals(GarbageCollectorStrategy.TRASH_AND_BINARIES.name(), first.getStrategy());
        // The minor run is expected to keep 'a' even though no node refers to it; only the full
        // run removes it.
        assertTrue(binaryStored('a'));
        assertEquals("1", iteration());

        GarbageCollectorInfo second = gcService.startGarbageCollect();
        assertEquals("FULL", second.getStrategy());
        assertFalse(binaryStored('a'));
        // The full run resets the counter to 0, so the cycle starts again with a minor run.
        assertEquals("0", iteration());
        // The report of the full run is also the one the datastore service keeps as the last run.
        assertSame(second, bean(GarbageCollectionDatastoreService.class).getLastGCRunInfo());
    }

    @Test
    void everyRunIsFullWithTheTrashcanDisabled() throws Exception {
        set(ConstantValues.trashcanEnabled, false);
        start();
        addBinary('a');

        assertEquals("FULL", bean(GCService.class).startGarbageCollect().getStrategy());
        assertFalse(binaryStored('a'));
        // With the trashcan off even the first run is full, yet the counter still goes to 1
        // instead of resetting to 0.
        assertEquals("1", iteration());
    }

    @Test
    void anUnreadableCounterFallsBackInMemoryAndIsNotWritten() throws Exception {
        set(ConstantValues.gcSkipFullGcBetweenMinorIterations, 2);
        start();
        addBinary('a');
        // Seeds a value that is not a number.
        storeIteration("x");
        GCService gcService = bean(GCService.class);

        assertEquals(GarbageCollectorStrategy.TRASH_AND_BINARIES.name(), gcService.startGarbageCollect().getStrategy());
        // The runs still go minor then full, as from a fresh start, while the stored "x" is left
        // as it was.
        assertEquals("FULL", gcService.startGarbageCollect().getStrategy());
        assertEquals("x", iteration());
    }

    @Test
    void forcedFullLeavesTheCounter() throws Exception {
        start();
        addBinary('a');
        storeIteration("5");

        // forceFull is expected to run full whatever the counter holds and to leave the stored 5
        // unchanged.
        GarbageCollectorInfo report = bean(GCService.class).forceFull();

        assertEquals("FULL", report.getStrategy());
        assertFalse(binaryStored('a'));
        assertEquals("5", iteration());
        assertSame(report, bean(GarbageCollectionDatastoreService.class).getLastGCRunInfo());
    }

    @Test
    void shardingBalancerTaskAsksTheStoreOnlyWhenEnabled() {
        set(ConstantValues.gcCheckBalanceAfterFullGc, true);
        start();
        // With the balance check on, the task is expected to report on stderr that the store has
        // no shards to balance.
        assertTrue(stderrOf(bean(GCService.class)::runShardingBalancerTask).contains("has no shards to balance"));
        // Closed before restarting with the opposite setting.
        context.close();

        set(ConstantValues.gcCheckBalanceAfterFullGc, false);
        start();
        // With the check off, nothing that mentions the Sharding balancer may reach stderr.
        assertFalse(stderrOf(bean(GCService.class)::runShardingBalancerTask).contains("Sharding balancer"));
    }

    private void storeIteration(String value) throws Exception {
        // Seeds the counter with a last_modified of 0.
        bean(ConfigsService.class).addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_GC_ITERATION, value, 0);
    }

    private String iteration() throws Exception {
        // Returns null when no counter row exists.
        return bean(ConfigsService.class).getConfig(ConfigsServiceKey.ARTIFACTORY_GC_ITERATION);
    }

    /**
     * Replaces System.err with an in-memory buffer while the task runs and restores it in finally,
     * even if the task throws. Output from other threads written during the swap is captured too.
     */
    private static String stderrOf(Runnable task) {
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setErr(stderr);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
