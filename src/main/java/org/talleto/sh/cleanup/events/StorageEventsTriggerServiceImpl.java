/*
 * Coalesces cleanup triggers into delayed runs on one background thread, so that a burst of calls
 * causes only a bounded number of queue triggers. A semaphore sized from the configured max queue
 * length caps pending runs: scheduleTrigger takes a permit and schedules this object after the
 * configured delay, and run gives the permit back before triggering the GC queues. stop clears
 * shouldRun so that runs still waiting in the executor skip the trigger, then shuts the executor
 * down.
 */
package org.talleto.sh.cleanup.events;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.talleto.common.ConstantValues;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueTriggeringService;

@Slf4j
public class StorageEventsTriggerServiceImpl implements StorageEventsTriggerService, Runnable {

    /**
     * Queue name passed with the GC cursor type on every trigger.
     */
    public static final String JFROG_GC_INTERNAL = "jfrog_gc_internal";
    private final QueueTriggeringService queueTriggeringService;
    private final ScheduledExecutorService executor;
    /**
     * One permit per run scheduled but not yet started; with a limit of 2, a third call made while
     * two runs are pending is dropped.
     */
    private final Semaphore scheduledEventsLimit;

    private boolean shouldRun;

    public StorageEventsTriggerServiceImpl(QueueTriggeringService queueTriggeringService) {
        this.queueTriggeringService = queueTriggeringService;
        this.shouldRun = true;
        this.scheduledEventsLimit = new Semaphore(ConstantValues.gcTrashBinariesCleanupMaxQueueLength.getInt());
        this.executor = Executors.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder()
                .namingPattern(StorageEventsTriggerServiceImpl.class.getSimpleName() + "-%1$s").build());
    }


    @Override
    public void scheduleTrigger() {
        // When continuous triggering is disabled, calls return at once without taking a permit.
        if(!ConstantValues.gcEventsCleanupContinuesTriggerEnabled.getBoolean()) {
            return;
        }
        try {
            if (this.scheduledEventsLimit.tryAcquire()) {
                executor.schedule(this, ConstantValues.gcEventsCleanupDelayMillis.getLong(), TimeUnit.MILLISECONDS);
            } else {
                log.debug("Dropping events due to queue size limit {}",
                        ConstantValues.gcTrashBinariesCleanupMaxQueueLength.getInt());
            }
        } catch (Exception e) {
            // Scheduling errors, such as rejection after shutdown, are only traced so that callers
            // never see them.
            log.trace("Failed to schedule task {}", e.getMessage());
        }
    }

    @Override
    public void run() {
        if (this.shouldRun) {
            // The permit is released before the trigger, so new calls can schedule another run
            // while this one is still triggering queues.
            this.scheduledEventsLimit.release();
            this.queueTriggeringService.triggerQueues(JFROG_GC_INTERNAL, QueueCursorType.GC);
        }
    }

    @PreDestroy
    void stop() throws InterruptedException {
        // A ScheduledExecutorService runs already-delayed tasks after shutdown by default, so this
        // flag makes those late runs do nothing.
        this.shouldRun = false;
        this.executor.shutdown();
        // Logs true if the executor finished within 5 seconds, false if it timed out.
        log.info("Shutdown terminated: {}", this.executor.awaitTermination(5, TimeUnit.SECONDS));
        log.debug("Stopped.");
    }
}
