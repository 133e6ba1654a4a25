/*
 * Spring configuration that creates the garbage-collection and storage-event beans of the storage
 * handler and wires them through constructor arguments. Spring resolves each bean method's
 * parameters from the context. Beans made here feed one another: the datastore service goes into
 * the GC service, the GC service and the storage events service go into the queue registrar, and
 * the same storage events service goes into the binaries sync listener. DAOs, repository,
 * security, trash, queue and storage services must come from elsewhere in the context, or startup
 * fails.
 */
package org.talleto.sh.config;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.event.queue.QueueTriggeringService;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.sh.cleanup.GCService;
import org.talleto.sh.cleanup.GCServiceImpl;
import org.talleto.sh.cleanup.GarbageCollectionDatastoreService;
import org.talleto.sh.cleanup.events.StorageEventsQueueConfigurationRegistrar;
import org.talleto.sh.cleanup.events.StorageEventsService;
import org.talleto.sh.cleanup.events.StorageEventsServiceImpl;
import org.talleto.sh.cleanup.events.StorageEventsTriggerService;
import org.talleto.sh.cleanup.events.StorageEventsTriggerServiceImpl;
import org.talleto.sh.cleanup.sync.BinariesSyncEventListener;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.event.dao.StorageEventsDao;
import org.talleto.storage.db.fs.dao.BinariesGcDao;
import org.talleto.storage.fs.service.ConfigsService;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class ArtifactoryStorageHandlerGCConfig {

    /**
     * Runs only when Spring instantiates this configuration, so the message marks that the
     * module's beans are being registered.
     */
    public ArtifactoryStorageHandlerGCConfig(){
        log.info("injecting spring beans for storage-handler-gc module");
    }

    @Bean
    GarbageCollectionDatastoreService garbageCollectionDatastoreService() {
        return new GarbageCollectionDatastoreService();
    }

    /**
     * GCServiceImpl takes these ten collaborators positionally. A change to its constructor order
     * must be matched in the argument list below, since several arguments could be swapped
     * unnoticed only if their types matched.
     */
    @Bean
    GCService gcService(ArtifactoryBinaryService binaryService, TrashService trashService,
                              GarbageCollectionDatastoreService datastoreService, ConfigsService configsService,
                              BinariesGcDao binariesGcDao, ApplicationEventPublisher eventPublisher,
                              RepositoryService repoService, SecurityService secService, DbService dbService, StorageService storageService) {
        return new GCServiceImpl(binaryService, trashService, datastoreService,
                configsService, binariesGcDao, eventPublisher, repoService, secService, dbService, storageService);
    }

    @Bean
    StorageEventsService storageEventsService(StorageEventsDao storageEventsDao){
        return new StorageEventsServiceImpl(storageEventsDao);
    }

    @Bean
    StorageEventsTriggerService storageEventsTriggerService(QueueTriggeringService queueTriggeringService) {
        return new StorageEventsTriggerServiceImpl(queueTriggeringService);
    }

    /**
     * Because this method takes the GCService and StorageEventsService beans as parameters, Spring
     * creates both before the registrar.
     */
    @Bean
    StorageEventsQueueConfigurationRegistrar storageEventsRegistrar(GCService gcService, ApplicationEventPublisher eventPublisher, StorageEventsService storageEvents, RepositoryService repoService) {
        return new StorageEventsQueueConfigurationRegistrar(gcService, eventPublisher, storageEvents, repoService);
    }

    /**
     * The listener must be a bean so that Spring delivers BinariesSyncEvent publications to it.
     * Without it, binaries deleted by sync would record no delete storage events.
     */
    @Bean
    BinariesSyncEventListener binariesSyncEventListener(RepositoryService repoService, StorageEventsService storageEventsService) {
        return new BinariesSyncEventListener(repoService, storageEventsService);
    }
}
