/*
 * Supplies garbage-collection work taken from the trash: getBatch fetches candidates from the
 * trash service, and the action undeploys each one from trash and, when events GC is off and no
 * artifact still has its SHA-1, hands it to the binary cleaner. getAction wraps that action and
 * counts its exceptions in one counter shared by every call. When the count reaches the configured
 * threshold, the provider disables itself, so later batches come back empty.
 */
package org.talleto.sh.cleanup.minor;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.cleanup.GCFunction;
import org.talleto.sh.cleanup.GCProvider;
import org.talleto.sh.cleanup.GarbageCollectorStrategy;
import org.talleto.sh.cleanup.GcBinariesCleaner;
import org.talleto.sh.cleanup.events.EventsGcConfiguration;
import org.talleto.storage.GCCandidate;
import org.jfrog.common.ExceptionLogUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrashAndBinariesGCProvider implements GCProvider {
    private static final Logger log = LoggerFactory.getLogger(TrashAndBinariesGCProvider.class);
    private final RepositoryService repoService;
    private final TrashService trashService;
    private final GcBinariesCleaner gcService;
    private final boolean useEventsGC;
    /**
     * Counts failed actions over the provider's whole lifetime, not per batch.
     */
    private final AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Set to false only after too many failures, and never set back in this class.
     */
    private boolean isEnabled = true;

    public TrashAndBinariesGCProvider(RepositoryService repoService, TrashService trashService, GcBinariesCleaner gcService) {
        this.trashService = trashService;
        this.repoService = repoService;
        this.gcService = gcService;
        // Read once at construction, so a later change to the setting is not seen.
        this.useEventsGC = EventsGcConfiguration.useEventGCinMinorGC();

    }

    @Override
    public List<GCCandidate> getBatch() {
        if (!isEnabled) {
            return List.of();
        }
        List<GCCandidate> trashCandidates = trashService.getGCCandidatesFromTrash();
        log.debug("Found {} GC candidates from Trash", trashCandidates.size());
        // Copies the trash candidates into a new ArrayList.
        return new ArrayList<>(trashCandidates);
    }

    @Override
    public boolean shouldReportAfterBatch() {
        return true;
    }

    @VisibleForTesting
    public GCFunction actionProvider() {
        return (gcCandidate, result) -> {

            trashService.undeployFromTrash(gcCandidate);

            if (this.useEventsGC) {
                // With events GC the binary is left alone and only counted, so the action returns
                // false.
                result.getEventsGcCandidates().incrementAndGet();
            }

            // Without events GC, the binary is cleaned right away once no artifact references its checksum
            if ((!this.useEventsGC) && (!repoService.existsBySha1(gcCandidate.sha1()))) {
               return gcService.executeBinaryCleaner(gcCandidate, result);
            }
            return false;
        };
    }

    @Override
    public GCFunction getAction() {
        return (gcCandidate, result) -> {
            try {
               // A new action is built on each call.
               return actionProvider().accept(gcCandidate, result);
            } catch (Exception e) {
                ExceptionLogUtils.debugOrWarn(log, "Error occurred while performing cleanup action", e);
                // With a threshold of 3, the third failure disables the provider, even if it is
                // spread across batches.
                if (errorCount.incrementAndGet() >= ConstantValues.gcFailCountThreshold.getInt()) {
                    log.error("Provider reached maximum error count: {}, disabling provider", errorCount);
                    isEnabled = false;
                }
                // Reports the total failure count so far, not just this call's failure.
                result.setFailures(errorCount);
                return false;
            }
        };
    }

    @Override
    public String getName() {
        return GarbageCollectorStrategy.TRASH_AND_BINARIES.name();
    }



}
