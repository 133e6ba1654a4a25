/*
 * Consumes batches of GC queue events: the queue configuration built in the constructor routes
 * each batch to handleEvents, which converts the events to StorageEventInfo, optionally drops
 * duplicates within the batch and against newer DB records, and then tries to clean each remaining
 * binary that no repository item still references. Failed cleanups are re-appended to the storage
 * events table with a raised retry count until a configured limit is reached. Deleted binaries are
 * published together as one DeletedBinariesEvent, and the table is then cleared by cursor at the
 * highest handled event id. Seven LongAdder counters accumulate across batches and are exposed
 * through the EventGcMetric getters.
 */
package org.talleto.sh.cleanup.events;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.event.EventHintType;
import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueConfigurationRegistrar;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.event.queue.QueueReductionBehaviours;
import org.talleto.sh.cleanup.GCService;
import org.talleto.sh.cleanup.GarbageCollectorStrategy;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.event.StorageEventInfo;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Class which implements {@link  QueueConfigurationRegistrar} interface. This class serves as a integration point
 * between the Queue service and the GC machinery, providing a set of configurations that inform the queue service on
 * how to handle objects related to the GC service. Additionally, this class plays a crucial role in event consumption
 * within the system. As soon as an event enters the Queue service, it is processed and passed to the provided consumer
 * for further handling.
 * <p/>
 * The main functionality of this class is as following:
 * <p/>
 * 1. Converting the queue events and running event deduplication against the batch and the DB.
 * <p/>
 * 2. Checking that no repository item still references the binary's sha1 and calling actual cleanup business logic
 * {@link GCService#executeBinaryCleaner(GCCandidate, GarbageCollectorInfo)}
 * <p/>
 * 3. Re-appending failed events for retry and removing the handled events from DB.
 */
@Slf4j
public class StorageEventsQueueConfigurationRegistrar implements QueueConfigurationRegistrar, EventGcMetric {
    /**
     * Built once in the constructor and returned for every repo key by getConfigurations.
     */
    private final QueueConfiguration configuration;
    private final ApplicationEventPublisher eventPublisher;
    private final StorageEventsService storageEvents;
    /**
     * Running totals since construction; LongAdder lets several threads add without a lock, and
     * the getters below read the current sum.
     */
    private final LongAdder eventsCount;
    private final LongAdder deleteBinariesCount;
    private final LongAdder cleanedBytes;
    private final LongAdder deleteFailuresCount;
    private final LongAdder retryExhaustedCount;
    /**
     * dedupCount gets the number of events dropped per batch by conversion and deduplication
     * together, while squashedCount gets the number of older DB rows deleted for a SHA1 that
     * already has a newer event.
     */
    private final LongAdder dedupCount;
    private final LongAdder squashedCount;
    private final RepositoryService repositoryService;
    private final GCService gcService;
    /**
     * Read once at construction, so a later change of the setting is seen only by a new instance.
     */
    private final int maxFailedGCEventsRetries;


    public StorageEventsQueueConfigurationRegistrar(GCService gcService,
                                                    ApplicationEventPublisher eventPublisher,
                                                    StorageEventsService storageEvents,
                                                    RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
        this.eventsCount = new LongAdder();
        this.deleteBinariesCount = new LongAdder();
        this.cleanedBytes = new LongAdder();
        this.deleteFailuresCount = new LongAdder();
        this.retryExhaustedCount = new LongAdder();
        this.dedupCount = new LongAdder();
        this.squashedCount = new LongAdder();
        this.gcService = gcService;
        this.eventPublisher = eventPublisher;
        this.storageEvents = storageEvents;
        maxFailedGCEventsRetries = ConstantValues.gcEventsMaxReties.getInt();
        // The implementor ignores the locks argument and hands the whole batch to handleEvents.
        configuration = QueueConfiguration.builder()
                .name("gc")
                .cursorType(QueueCursorType.GC)
                .enableErrorSupport(false)
                .reductionBehaviours(QueueReductionBehaviours.None)
                .implementor((objects, locks) -> handleEvents(objects))
                .build();
    }

    @Override
    public boolean isRepoBaseRegistrar() {
        return false;
    }

    @Override
    public String getOverrideQueueName() {
        return StorageEventsTriggerServiceImpl.JFROG_GC_INTERNAL;
    }

    @VisibleForTesting
    void handleEvents(List<? extends QueueEvent> events) {
        long maxEventIdHandled = 0;
        List<GCCandidate> deletedBinaries = new ArrayList<>();
        List<StorageEventInfo> failedGCEvents = new ArrayList<>();

        GarbageCollectorInfo result = new GarbageCollectorInfo(GarbageCollectorStrategy.EVENTS_GC.name(), 10);
        List<StorageEventInfo> eventsToHandle = convertAndDeduplicateEvents(events);
        // The candidate count is taken after deduplication, and dedupCount gets the difference:
        // for example, 10 incoming events reduced to 7 adds 3.
        result.addCandidatesForDeletion(eventsToHandle.size());
        dedupCount.add(events.size() - eventsToHandle.size());

        // Step 3 - delete binaries one by one
        for (StorageEventInfo event : eventsToHandle) {
            eventsCount.increment();
            try {
                log.trace("Deletion candidate: {}", event.sha1());
                GCCandidate candidate = new GCCandidate(null, event.sha1(), event.sha256(), "", event.size());
                // The && short-circuits, so the cleaner runs only when no repository item still
                // has this SHA1; a binary that is still referenced is skipped without counting as
                // a failure, and its event is not retried.
                if (!repositoryService.existsBySha1(candidate.sha1()) &&
                    gcService.executeBinaryCleaner(candidate, result)) {
                    log.trace("Deleted: {}", event.sha1());
                    deleteBinariesCount.increment();
                    cleanedBytes.add(candidate.length());
                    deletedBinaries.add(candidate);
                }
            } catch (Exception e) {
                // Any exception from the existence check or the cleaner sends the event to the
                // retry list instead of aborting the rest of the batch.
                handleFailedGCCandidateRemoval(e, event, failedGCEvents);
            } finally {
                // Runs for successes, skips and failures alike, so the cursor passes every handled
                // event, including ones re-appended for retry.
                maxEventIdHandled = Math.max(maxEventIdHandled, event.eventId());
            }
        }

        try {
            // Step 4 - re-append failed events for retry, publish deleted binaries and report
            storageEvents.appendEvents(failedGCEvents);
            doPostCleanupActions(deletedBinaries, result);
        } catch (Exception e) {
            log.error("Failed to Handle after binaries deletions flow: {}", e.getMessage(), e);
        } // Step 5 - clean Q table
        // Placed after the try so handled events are removed even when re-appending or reporting
        // failed.
        cleanHandledEvents(eventsToHandle, maxEventIdHandled);
    }

    @VisibleForTesting
    List<StorageEventInfo> convertAndDeduplicateEvents(List<? extends QueueEvent> events) {
        // Step 1 - Convert events to StorageEventInfo, enrich them with metadata (size of artifact)
        List<StorageEventInfo> eventsToHandle = toStorageEventInfo(events);

        // Step 2 - Remove duplicates and events that aren't the latest for their SHA1
        if (ConstantValues.gcEventsCleanupEventsDedupOptimizationEnabled.getBoolean()) {
            // retainLastElements returns a mutable ArrayList, which removeIf below needs, because
            // the list from toStorageEventInfo is unmodifiable.
            List<StorageEventInfo> eventsWithoutDuplicates = retainLastElements(eventsToHandle);
            int dedupEventsSize = eventsWithoutDuplicates.size();

            // When the DB lookup fails the service returns an empty list, so no event is removed
            // here.
            Map<String, StorageEventInfo> latestEventsFromDbBySha1 = getLatestEventsFromDB(eventsWithoutDuplicates);
            eventsWithoutDuplicates.removeIf(event -> {
                StorageEventInfo eventFromDb = latestEventsFromDbBySha1.get(event.sha1());
                if (eventFromDb != null) {
                    // An equal id counts as the latest and the event stays; only a strictly newer
                    // DB record drops it.
                    boolean shouldRemovePreviousEvents = (eventFromDb.eventId() > event.eventId());
                    if (shouldRemovePreviousEvents) {
                        log.trace("Previous DB record of SHA1 {} older than {} will be removed",
                                event.sha1(), event.eventId());
                        int numberOfRemovedEntries = storageEvents.deleteAllPreviousBySha1(event.sha1());
                        // A failed delete returns -1 from the service, so only positive counts
                        // feed the squashed metric.
                        if (numberOfRemovedEntries > 0) {
                            squashedCount.add(numberOfRemovedEntries);
                        }
                        log.trace("{} DB records of SHA1 {} were removed", numberOfRemovedEntries, event.sha1());
                    }
                    return shouldRemovePreviousEvents;
                } else {
                    log.trace("There are no {} events newer than {}. This event will be processed in this chunk",
                            event.sha1(), event.eventId());
                    return false;
                }
            });
            eventsToHandle = eventsWithoutDuplicates;
            log.debug("Running optimized GC events batch. Original batch size is {}, deduplicated batch size is {}, " +
                            "batch to handle size is {}",
                    events.size(),
                    dedupEventsSize,
                    eventsToHandle.size());
        } else {
            log.debug("Running GC events batch. Batch size is {}", events.size());
        }
        return eventsToHandle;
    }

    @VisibleForTesting
    @NonNull
    static List<StorageEventInfo> retainLastElements(@NonNull List<StorageEventInfo> events) {
        return events.stream()
                .collect(Collectors.groupingBy(event -> Objects.requireNonNullElse(event.sha1(), ""),
                         Collectors.toList()))
                .values().stream()
                .map(eventsWithSameSHA1 -> eventsWithSameSHA1.get(eventsWithSameSHA1.size() - 1))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @VisibleForTesting
    @NonNull
    Map<String, StorageEventInfo> getLatestEventsFromDB(@NonNull List<StorageEventInfo> dedupedEvents) {
        List<String> sha1s = dedupedEvents.stream()
                .map(StorageEventInfo::sha1)
                .filter(Objects::nonNull)
                .toList();
        return storageEvents.getLatestEventsBySHA1(sha1s).stream()
                .collect(Collectors.toMap(StorageEventInfo::sha1, event -> event));
    }

    @VisibleForTesting
    List<StorageEventInfo> toStorageEventInfo(List<? extends QueueEvent> events) {
        return events.stream().map(queueEventToStorageEventInfo).toList();
    }

    /**
     * Reads SHA1, SHA256 and size back from the event's hints, the same hint prefixes that
     * StorageEventsServiceImpl.getEventsAfter writes; a missing or unparsable size becomes 0.
     */
    private final Function<QueueEvent, StorageEventInfo> queueEventToStorageEventInfo = event -> {
        Set<String> hints = event.getHints();
        String sha1 = EventHintType.getValue(hints, EventHintType.Sha1Checksum);
        String sha256 = EventHintType.getValue(hints, EventHintType.Sha256Checksum);
        long size = getSize(hints, sha1, sha256);
        return new StorageEventInfo(
                event.getEventId(),
                event.getTimestamp(),
                event.getType(),
                sha1,
                sha256,
                size,
                StorageEventInfo.Data.getEventsGcData(hints));
    };

    /**
     * Re-queues a copy with a raised retry count while the count is below
     * maxFailedGCEventsRetries, and gives up otherwise. Example with a limit of 3: events with
     * counts 0, 1 and 2 are re-queued, while one with count 3 is only counted as exhausted.
     */
    private void handleFailedGCCandidateRemoval(Exception e, StorageEventInfo event,
                                                List<StorageEventInfo> failedGCEvents) {
        ExceptionLogUtils.debugOrError(log, "Failed to delete binary with sha1:%s, sha256:%s"
                .formatted(event.sha1(), event.sha256()), e);
        int retryCount = event.getRetryCount();
        if (retryCount < maxFailedGCEventsRetries) {
            StorageEventInfo retryGCEvent = event.copyAndIncrementRetryCount();
            failedGCEvents.add(retryGCEvent);
            log.info("The binary {} removal will be retried (attempt {} out of {})",
                    event.sha1(), retryCount, maxFailedGCEventsRetries);
            deleteFailuresCount.increment();
        } else {
            retryExhaustedCount.increment();
            log.warn("Could not remove binary {} in {} attempts", event.sha1(), retryCount);
        }
    }

    private long getSize(Set<String> hints, String sha1, String sha256) {
        String sizeHint = EventHintType.getValue(hints, EventHintType.BinLength);
        try {
            // requireNonNull turns a missing hint into an exception, so it is logged and mapped to
            // 0 by the same catch as a non-numeric value.
            return Long.parseLong(Objects.requireNonNull(sizeHint));
        } catch (Exception e) {
            ExceptionLogUtils.debugOrWarn(log, "Hint %s cannot be parsed as a number in event sha1:%s, sha256:%s"
                    .formatted(sizeHint, sha1, sha256), e);
        }
        return 0L;
    }

    private void cleanHandledEvents(Collection<?> events, long maxEventIdHandled) {
        // An empty batch leaves the table untouched, which also keeps the initial
        // maxEventIdHandled of 0 from being used as a cursor.
        if (!events.isEmpty()) {
            storageEvents.deleteByCursor(maxEventIdHandled);
        }
    }

    private void doPostCleanupActions(List<GCCandidate> deletedBinaries, GarbageCollectorInfo result) {
        if (!deletedBinaries.isEmpty()) {
            // One event carries the sha2 value of each candidate deleted in the batch; nothing is
            // published when none were deleted.
            eventPublisher.publishEvent(
                    new DeletedBinariesEvent(
                            this,
                            deletedBinaries.stream()
                                    .map(GCCandidate::sha2)
                                    .toList()
                    )
            );
        }
        // The end time is stamped on every call, but the report is logged only when the result
        // counts at least one cleaned binary: as full collection info at trace level, otherwise as
        // a report at debug level.
        result.setGcEndTime(System.currentTimeMillis());
        if (result.getBinariesCleaned().get() > 0) {
            if (log.isTraceEnabled()) {
                result.printCollectionInfo();
            } else if (log.isDebugEnabled()) {
                log.debug(result.generateGcLogReport());
            }
        }
    }

    @Override
    public List<QueueConfiguration> getConfigurations(String repoKey) {
        // The repo key is ignored; the single configuration built in the constructor is returned
        // for any key.
        return List.of(configuration);
    }

    @Override
    public long getCleanedBytes() {
        // These metric getters return totals accumulated since this instance was created; nothing
        // in this class resets them.
        return cleanedBytes.longValue();
    }

    @Override
    public long getEventsCount() {
        return eventsCount.longValue();
    }

    @Override
    public long getDeleteBinariesCount() {
        return deleteBinariesCount.longValue();
    }

    @Override
    public long getDeleteFailuresCount() {
        return deleteFailuresCount.longValue();
    }

    @Override
    public long getRetryExhaustedCount() {
        return retryExhaustedCount.longValue();
    }
    @Override
    public long getDedupCount() {
        return dedupCount.longValue();
    }
    @Override
    public long getSquashedCount() {
        return squashedCount.longValue();
    }
}
