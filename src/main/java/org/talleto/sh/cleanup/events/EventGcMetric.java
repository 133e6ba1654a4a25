package org.talleto.sh.cleanup.events;

/**
 * Interface for providing metrics about event-based garbage collection operations.
 */
public interface EventGcMetric {

    /**
     * Get the total size of binary data cleaned/deleted during the GC operation.
     *
     * @return the total size in bytes of cleaned binary data
     */
    long getCleanedBytes();

    /**
     * Get the total number of events that were processed during the GC operation.
     *
     * @return the total number of events
     */
    long getEventsCount();

    /**
     * Get the number of delete binaries events.
     *
     * @return the number of delete binaries events
     */
    long getDeleteBinariesCount();

    /**
     * Get the number of delete failures encountered.
     *
     * @return the number of delete failures
     */
    long getDeleteFailuresCount();

    /**
     * Get the number of events that exhausted their retries.
     *
     * @return the number of retry exhausted events
     */
    long getRetryExhaustedCount();

    /**
     * Get the number of duplicates that were filtered out.
     *
     * @return the number of filtered duplicates
     */
    long getDedupCount();

    /**
     * Get the number of squashed binaries.
     *
     * @return the number of squashed binaries
     */
    long getSquashedCount();
}
