/*
 * Receives binary sync events that list deleted binaries and turns them into delete storage
 * events. A binary is skipped if the repository service still finds its SHA-1. Each remaining
 * binary becomes one delete event flagged as binary sync. All events from one sync event are
 * appended in a single batch call.
 */
package org.talleto.sh.cleanup.sync;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.event.EventType;
import org.talleto.sh.cleanup.events.StorageEventsService;
import org.talleto.storage.event.StorageEventInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.events.BinariesSyncEvent;
import org.springframework.context.ApplicationListener;

/**
 * Listens to binary storage MPU cleanup events and appends delete storage events for binaries no longer referenced.
 */
@Slf4j
public class BinariesSyncEventListener implements ApplicationListener<BinariesSyncEvent> {

    private final RepositoryService repositoryService;
    private final StorageEventsService storageEventsService;

    public BinariesSyncEventListener(RepositoryService repositoryService, StorageEventsService storageEventsService) {
        this.repositoryService = repositoryService;
        this.storageEventsService = storageEventsService;
    }

    @Override
    public void onApplicationEvent(BinariesSyncEvent event) {
        deleteMpuBinariesAsync(event.getDeletedBinaries());
    }

    /**
     * Runs on the calling thread and passes the list on even when it is empty. For example, three
     * deleted elements with one SHA-1 still referenced give two delete events.
     */
    private void deleteMpuBinariesAsync(List<BinaryElement> binaryElements) {
        log.debug("Starting to public delete events after multipart upload cleanup");
        List<StorageEventInfo> storageEventInfos = new ArrayList<>();

        for (BinaryElement element : binaryElements) {
            // A binary whose SHA-1 still exists in repositories is still in use, so no delete
            // event is recorded for it.
            if(repositoryService.existsBySha1(element.getSha1())){
                continue;
            }
            // Each event gets its own Data instance with binarySync set to true.
            StorageEventInfo.Data data = StorageEventInfo.Data.empty();
            data.setBinarySync(true);
            storageEventInfos.add(new StorageEventInfo(
                    EventType.delete, element.getSha1(), element.getSha2(), element.getLength(), data
            ));
        }

        storageEventsService.appendEvents(storageEventInfos);
    }
}
