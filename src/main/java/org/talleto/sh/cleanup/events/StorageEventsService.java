/*
 * Storage-event persistence for the GC flow: transactional deletes by SHA list or by cursor, plus
 * the per-SHA1 squash and latest-record lookup that batch deduplication relies on.
 */
package org.talleto.sh.cleanup.events;

import java.util.List;

import org.talleto.storage.event.EventServiceBase;
import org.talleto.storage.event.StorageEventInfo;
import org.springframework.transaction.annotation.Transactional;

public interface StorageEventsService extends EventServiceBase<StorageEventInfo> {
    @Transactional
    void deleteHintsBySha(List<String> shaToDelete);

    @Transactional
    void deleteByCursor(long cursorId);

    int deleteAllPreviousBySha1(String sha1);

    List<StorageEventInfo> getLatestEventsBySHA1(List<String> sha1s);
}
