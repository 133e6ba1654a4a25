package org.talleto.sh.cleanup.events;

/**
 * Schedules processing of the pending storage events.
 */
public interface StorageEventsTriggerService {
    /**
     * Called after a committed transaction that appended storage events.
     */
    void scheduleTrigger();
}
