/*
 * start authenticates as the system, then loops. Each provider batch is counted into a
 * GarbageCollectorInfo and run through the provider's action, and the sha256 values of accepted
 * candidates go to deleteBlobInfos in one call. The security context is cleared in finally, and
 * the report is finished and printed only when the loop exits normally.
 */
package org.talleto.sh.cleanup.minor;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.sh.cleanup.GCFunction;
import org.talleto.sh.cleanup.GCProvider;
import org.talleto.sh.cleanup.GcBinariesCleaner;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.db.DbType;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

/**
 * Runs a minor GC: applies the provider's action to each candidate of each batch it gives, until
 * a batch is empty or the failures reach the threshold.
 */
@Slf4j
public class MinorGcCollector {

    private final GCProvider provider;
    private final SecurityService securityService;
    private final GcBinariesCleaner gcService;
    /**
     * Only logged at start.
     */
    private final DbType dbType;

    public MinorGcCollector(GCProvider provider, SecurityService securityService, GcBinariesCleaner gcService,
                            DbType dbType) {
        this.provider = provider;
        this.securityService = securityService;
        this.gcService = gcService;
        this.dbType = dbType;
    }

    public GarbageCollectorInfo start() {
        log.info("Starting {} GC on a {} database", provider.getName(), dbType);
        GarbageCollectorInfo result = new GarbageCollectorInfo(provider.getName(),
                ConstantValues.gcFailCountThreshold.getInt());
        securityService.authenticateAsSystem();
        try {
            List<GCCandidate> batch = provider.getBatch();
            while (!batch.isEmpty()) {
                result.addCandidatesForDeletion(batch.size());
                // Fetched again for each batch, so a provider may give a different action each
                // time.
                GCFunction action = provider.getAction();
                List<String> deletedBinaries = new ArrayList<>();
                for (GCCandidate candidate : batch) {
                    if (action.accept(candidate, result)) {
                        // Collects sha2, the sha256 value, not sha1; for example, a batch of 3
                        // with 2 accepted sends a list of 2.
                        deletedBinaries.add(candidate.sha2());
                    }
                }
                // Called even when no candidate was accepted, in which case the list is empty.
                gcService.deleteBlobInfos(deletedBinaries);
                if (provider.shouldReportAfterBatch()) {
                    log.info(result.generateGcLogReport());
                }
                // Checked only after a whole batch, so the batch that crosses the threshold is
                // finished first.
                if (result.maxFailuresReached()) {
                    log.warn("The {} GC is stopping because max amount of failures was reached", provider.getName());
                    break;
                }
                batch = provider.getBatch();
            }
        } finally {
            // Runs when a batch throws too, so the system authentication set above is always
            // cleared; an exception then skips the report steps below.
            securityService.nullifyContext();
        }
        result.setGcEndTime(System.currentTimeMillis());
        result.calcStatus();
        result.printCollectionInfo();
        return result;
    }
}
