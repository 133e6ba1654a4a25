package org.talleto.sh.cleanup;

import java.util.List;

import org.talleto.storage.GCCandidate;

/**
 * This interface defines the contract for a service that retrieves and processes batches
 * of Garbage Collection (GC) candidates.
 */
public interface GCProvider {

    /**
     * Retrieves the next batch of GC candidates.
     * @return A list of GCCandidate objects to be processed.
     */
    List<GCCandidate> getBatch();

    /**
     * Returns the action to be performed on each GC candidate.
     * @return A {@link GCFunction} to be executed on each candidate.
     */
    GCFunction getAction();

    /**
     * Indicates whether a report should be generated after each batch is processed.
     * @return {@code true} if a report should be sent after each batch, {@code false} otherwise.
     */
    boolean shouldReportAfterBatch();

    /**
     * Identifies the provider; the interface sets no format or uniqueness rule for it.
     */
    String getName();


}
