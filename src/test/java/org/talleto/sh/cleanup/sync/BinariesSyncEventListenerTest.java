/*
 * Publishes a BinariesSyncEvent for two binaries, one of which has a node, and reads back the
 * latest events for both SHA-1s. Only the binary that nothing refers to is expected to get an
 * event. That event is a delete flagged as binary sync, with a count of zero.
 */
package org.talleto.sh.cleanup.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.talleto.sh.GcTestBase;
import org.talleto.sh.cleanup.events.StorageEventsService;
import org.talleto.storage.event.StorageEventInfo;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.events.BinariesSyncEvent;

class BinariesSyncEventListenerTest extends GcTestBase {

    @Test
    void addsBinarySyncDeleteEventsForUnreferencedBinariesOnly() throws Exception {
        start();
        // Only b has a node; neither binary needs a row.
        addNode("libs", "b.jar", 'b');

        context.publishEvent(new BinariesSyncEvent(this, List.of(
                new BinaryElementImpl(sha1('a'), sha256('a'), "", 10),
                new BinaryElementImpl(sha1('b'), sha256('b'), "", 10))));

        List<StorageEventInfo> events = bean(StorageEventsService.class)
                .getLatestEventsBySHA1(List.of(sha1('a'), sha1('b')));
        assertEquals(1, events.size());
        assertEquals(sha1('a'), events.getFirst().sha1());
        // The flag is set and the count is 0.
        assertEquals(new StorageEventInfo.Data(true, 0), events.getFirst().data());
    }
}
