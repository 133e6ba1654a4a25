/*
 * Runs the command-line entry point against a seeded database. The full command returns 0, deletes
 * the binary nothing refers to and the binary that only the trash refers to, keeps the binary with
 * a node and empties the trash. An unknown command returns 2.
 */
package org.talleto.sh.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talleto.common.ConstantValues;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.GcTestBase;

class GcApplicationTest extends GcTestBase {

    @Test
    void fullRunDeletesWhatNothingReferencesAndKeepsTheRest() throws Exception {
        set(ConstantValues.gcEventsCleanupDelayMillis, 0);
        start();
        addBinary('a');
        addBinary('b');
        addNode("libs", "b.jar", 'b');
        addBinary('c');
        addNode(TrashService.TRASH_REPO, "libs/c.jar", 'c');
        // Closed before run(), so the command works on its own; the data stays because the
        // database outlives its connections.
        context.close();

        assertEquals(0, GcApplication.run("full"));

        // Restarted only to inspect what run() left behind.
        start();
        assertFalse(binaryStored('a'));
        assertTrue(binaryStored('b'));
        assertFalse(binaryStored('c'));
        assertEquals(0, count("SELECT COUNT(*) FROM nodes WHERE repo = ?", TrashService.TRASH_REPO));
    }

    @Test
    void unknownCommandGivesTheUsage() {
        // An unknown command gives exit code 2.
        assertEquals(2, GcApplication.run("purge"));
    }
}
