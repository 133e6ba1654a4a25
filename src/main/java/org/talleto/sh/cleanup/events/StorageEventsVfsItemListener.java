/*
 * Forwards storage item update and delete events to the storage-events resource of the current
 * storage session, so that the session handler records each changed or removed item. Other event
 * types are ignored.
 */
package org.talleto.sh.cleanup.events;

import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.VfsItemEvent;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.talleto.storage.tx.SessionEventHandler;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class StorageEventsVfsItemListener implements ApplicationListener<VfsItemEvent> {

    @Override
    public void onApplicationEvent(VfsItemEvent event) {
        // The resource is fetched, or created on first use, before the type is checked, so even
        // ignored event types create it in the session.
        SessionEventHandler sessionResource = getSessionResource();
        if (event.getType().equals(VfsItemEvent.Type.update)) {
            sessionResource.itemUpdated((VfsItem) event.getSource());
        }
        if(event.getType().equals(VfsItemEvent.Type.delete)) {
            sessionResource.itemDeleted((VfsItem) event.getSource());
        }
    }

    private SessionEventHandler getSessionResource() {
        return StorageSessionHolder.getSession().getOrCreateResource(StorageEventsSessionResource.class);
    }
}
