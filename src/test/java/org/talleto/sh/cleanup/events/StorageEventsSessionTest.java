/*
 * Checks how item changes turn into storage events. An undeploy from the trash is expected to add
 * its delete event with NULL data. It also schedules a queue pass that runs only after the
 * configured delay. VfsItemEvents published into the context add events when the thread's storage
 * session commits, and only for files whose checksums qualify. Settings that turn off the
 * continuous trigger or the events cleanup stop the trigger or stop new events.
 */
package org.talleto.sh.cleanup.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.GcTestBase;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.db.fs.model.DbMutableFile;
import org.talleto.storage.fs.VfsItemEvent;
import org.talleto.storage.fs.session.StorageSessionHolder;

class StorageEventsSessionTest extends GcTestBase {

    @Test
    void aDeleteInASessionAddsItsEventAtCommitAndSchedulesTheQueue() throws Exception {
        set(ConstantValues.gcEventsCleanupDelayMillis, 300);
        // The delay is 300 ms.
        start();
        // An event queued long ago, which only a queue pass deletes.
        addBinary('z');
        addEvent('z', 0);
        addBinary('a');
        addNode(TrashService.TRASH_REPO, "libs/a.jar", 'a');

        // Undeploys a from the trash; exactly one matching delete event with NULL data is expected
        // below.
        bean(TrashService.class).undeployFromTrash(new GCCandidate("libs/a.jar", sha1('a'), sha256('a'), "", 10));

        assertEquals(1, count("SELECT COUNT(*) FROM storage_events WHERE type = 'delete' AND sha1 = ? AND sha256 = ? "
                + "AND size = 10 AND data IS NULL", sha1('a'), sha256('a')));
        assertTrue(binaryStored('z'), "the queue runs only after the delay");
        // Polls for up to 5 seconds until the scheduled queue pass deletes z.
        long deadline = System.currentTimeMillis() + 5000;
        while (binaryStored('z') && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(binaryStored('z'));
    }

    @Test
    void noTriggerIsScheduledWhenContinuousTriggerIsDisabled() throws Exception {
        set(ConstantValues.gcEventsCleanupContinuesTriggerEnabled, false);
        set(ConstantValues.gcEventsCleanupDelayMillis, 0);
        start();
        addBinary('z');
        addEvent('z', 0);

        // With the trigger off, scheduling is expected to do nothing even with a zero delay, so z
        // is still stored 300 ms later.
        bean(StorageEventsTriggerService.class).scheduleTrigger();
        Thread.sleep(300);

        assertTrue(binaryStored('z'));
    }

    @Test
    void onlyFilesWithAChecksumAddEventsAndAnUpdateRecordsTheOriginalFile() throws Exception {
        set(ConstantValues.gcEventsCleanupContinuesTriggerEnabled, false);
        start();
        FileInfo original = file('a', sha256('a'));
        // An update of b whose original is a is expected to record a's checksums, not b's.
        publish(new DbMutableFile(file('b', sha256('b')), original), VfsItemEvent.Type.update);
        publish(new DbMutableFile(file('c', null), null), VfsItemEvent.Type.delete);
        FileInfo zeroBytes = new FileInfo("empty", 0, new ChecksumsInfo("da39a3ee5e6b4b0d3255bfef95601890afd80709", ""));
        // The size-0 file, the file with no checksums and the file with no SHA-1 are expected to
        // add no events.
        publish(new DbMutableFile(zeroBytes, zeroBytes), VfsItemEvent.Type.delete);
        publish(new DbMutableFile(new FileInfo("none", 10, null), null), VfsItemEvent.Type.delete);
        publish(new DbMutableFile(new FileInfo("nosha1", 10, new ChecksumsInfo(null, sha256('d'))), null),
                VfsItemEvent.Type.delete);
        // The events are counted only after the thread's session commits.
        StorageSessionHolder.getSession().commit();

        assertEquals(2, count("SELECT COUNT(*) FROM storage_events"));
        // The update's event carries a's checksums.
        assertEquals(1, count("SELECT COUNT(*) FROM storage_events WHERE sha1 = ? AND sha256 = ?", sha1('a'), sha256('a')));
        // The delete of c, which has no SHA-256, is stored with an empty SHA-256.
        assertEquals(1, count("SELECT COUNT(*) FROM storage_events WHERE sha1 = ? AND sha256 = ''", sha1('c')));

        set(ConstantValues.gcEventsCleanupEnabled, false);
        // With the events cleanup off, another delete is expected to add nothing at the next
        // commit.
        publish(new DbMutableFile(file('e', sha256('e')), null), VfsItemEvent.Type.delete);
        StorageSessionHolder.getSession().commit();
        assertEquals(2, count("SELECT COUNT(*) FROM storage_events"));
    }

    private static FileInfo file(char c, String sha256) {
        return new FileInfo(c + ".jar", 10, new ChecksumsInfo(sha1(c), sha256));
    }

    private void publish(DbMutableFile item, VfsItemEvent.Type type) {
        // Publishes the item as the event's source with the given change type.
        context.publishEvent(new VfsItemEvent(item, type));
    }
}
