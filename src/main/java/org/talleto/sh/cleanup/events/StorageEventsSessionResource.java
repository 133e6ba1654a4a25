/*
 * Collects, within one storage transaction, a delete-type storage event for the binary of each
 * file that is deleted or updated, writes those events to the events table before commit, and
 * schedules queue processing after a successful commit. Events are collected only when the GC
 * events cleanup setting is on; creations and property changes are ignored.
 */
package org.talleto.sh.cleanup.events;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.db.fs.model.DbMutableFile;
import org.talleto.storage.event.EventServiceBase;
import org.talleto.storage.event.StorageEventInfo;
import org.talleto.storage.tx.SessionEventHandler;
import org.talleto.storage.tx.SessionResourceAdapter;
import org.jfrog.storage.binstore.common.ZeroBytesBinaryElement;

@Slf4j
public class StorageEventsSessionResource extends SessionResourceAdapter implements SessionEventHandler {
    /**
     * LinkedHashSet keeps insertion order and does not add an event equal to one already held.
     */
    private final Set<StorageEventInfo> storageEvents = Sets.newLinkedHashSet();
    /**
     * Set only when the append succeeds, so a failed append never schedules a trigger.
     */
    private boolean shouldTriggerQ = false;

    @Override
    public void beforeCommit() {
        EventServiceBase<StorageEventInfo> eventsService = ContextHelper.get().beanForType(StorageEventsService.class);
        if (!storageEvents.isEmpty()) {
            try {
                eventsService.appendEvents(storageEvents.stream().toList());
                shouldTriggerQ = true;
            } catch (Exception e) {
                // An append failure is logged and swallowed, so the commit still goes ahead
                // without these events.
                log.error("Failed to append new storage events {}", e.getMessage(), e);
            }
        }
    }

    @Override
    public void afterCompletion(boolean commit) {
        // Schedules a trigger only when the transaction committed and events were written before
        // the commit.
        if (commit && shouldTriggerQ) {
            ContextHelper.get().beanForType(StorageEventsTriggerService.class).scheduleTrigger();
        }
    }

    @Override
    public void itemCreated(VfsItem item) {
        // no action..
    }

    @Override
    public void itemUpdated(VfsItem item) {
        // The setting is read on every call, so turning it off stops collection for later changes
        // at once.
        if (!ConstantValues.gcEventsCleanupEnabled.getBoolean()) {
            return;
        }
        if (item instanceof DbMutableFile dbMutableFile) {
            // The original info is used so the event names the binary the file held before the
            // update.
            addItemInfo(dbMutableFile.getOriginalInfo());
        }
    }

    @Override
    public void itemDeleted(VfsItem item) {
        if (!ConstantValues.gcEventsCleanupEnabled.getBoolean()) {
            return;
        }
        addItemInfo(item.getInfo());
    }

    private void addItemInfo(ItemInfo itemInfo) {
        // Folders and other non-file items produce no event.
        if (itemInfo instanceof FileInfo info) {
            ChecksumsInfo checksumsInfo = info.getChecksumsInfo();
            String sha1 = checksumsInfo == null ? null : checksumsInfo.getSha1();
            // A file with no checksums info or no SHA1 produces no event, only a debug message.
            if (sha1 != null) {
                if (!ZeroBytesBinaryElement.isZeroBytesSha1(sha1)) {
                    // A null SHA256 is stored as an empty string; the size comes from the file
                    // info.
                    String sha256 = Objects.requireNonNullElse(checksumsInfo.getSha256(), "");
                    storageEvents.add(new StorageEventInfo(
                            EventType.delete,
                            sha1,
                            sha256,
                            info.getSize()));
                } else {
                    log.trace("Event of zero-length item won't be processed");
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Missing checksums for {}, sha1: {}", itemInfo.getRelPath(), info.getSha1());
                }
            }
        }
    }

    @Override
    public void propertiesModified(VfsItem item) {
        // no action..
    }
}
