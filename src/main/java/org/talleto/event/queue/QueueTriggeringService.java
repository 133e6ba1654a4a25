/*
 * For each registrar whose override name equals the requested queue, and each of its
 * configurations with the matching cursor type, events are read in batches after a moving cursor
 * and passed to the configuration's implementor. One shared lock is held for the whole walk and is
 * also handed to the implementor.
 */
package org.talleto.event.queue;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.event.EventServiceBase;

/**
 * Hands the events of a queue to the consumers that registered for it, batch by batch.
 */
@Slf4j
public class QueueTriggeringService {
    private final List<QueueConfigurationRegistrar> registrars;
    private final EventServiceBase<?> eventService;
    /**
     * Reentrant, so an implementor running on the locking thread can lock it again without
     * blocking itself.
     */
    private final Lock lock = new ReentrantLock();

    public QueueTriggeringService(List<QueueConfigurationRegistrar> registrars, EventServiceBase<?> eventService) {
        this.registrars = registrars;
        this.eventService = eventService;
    }

    public void triggerQueues(String queueName, QueueCursorType cursorType) {
        for (QueueConfigurationRegistrar registrar : registrars) {
            // queueName is the receiver, so a registrar whose override name is null is skipped
            // instead of throwing.
            if (!queueName.equals(registrar.getOverrideQueueName())) {
                continue;
            }
            for (QueueConfiguration configuration : registrar.getConfigurations(null)) {
                if (configuration.getCursorType() == cursorType) {
                    consume(configuration);
                }
            }
        }
    }

    private void consume(QueueConfiguration configuration) {
        lock.lock();
        try {
            // Each consume restarts at 0 and reads every stored event whose id is above it.
            long cursor = 0;
            List<EventInfo> events = nextBatch(cursor, configuration);
            while (!events.isEmpty()) {
                log.debug("Queue {} handles {} events after {}", configuration.getName(), events.size(), cursor);
                configuration.getImplementor().accept(events, lock);
                // The next read starts after this batch's last event; with ids 3, 5, 8 it asks for
                // ids above 8.
                cursor = events.getLast().getEventId();
                events = nextBatch(cursor, configuration);
            }
        } finally {
            lock.unlock();
        }
    }

    private List<EventInfo> nextBatch(long cursor, QueueConfiguration configuration) {
        // The batch size is read from gcBatchSize on each call.
        return eventService.getEventsAfter(cursor, null, null, ConstantValues.gcBatchSize.getInt(),
                configuration.getCursorType().name());
    }
}
