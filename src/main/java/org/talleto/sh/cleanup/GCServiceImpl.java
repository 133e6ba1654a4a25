/*
 * Runs garbage collection and serves as the binary cleaner the collectors call back into.
 * startGarbageCollect reads a persisted iteration counter, runs a trash-based minor GC (followed
 * by a full GC when the counter is 0) or a full GC alone when the trashcan is disabled, writes the
 * counter back and stores the resulting report. The collectors receive this instance and call
 * executeBinaryCleaner, which deletes binaries through the binary service and adds to the counters
 * in the shared GarbageCollectorInfo. The full collector is only created in postConstruct, so no
 * GC may be started before that has run.
 */
package org.talleto.sh.cleanup;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.trash.TrashService;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.sh.cleanup.full.FullGcCollector;
import org.talleto.sh.cleanup.minor.MinorGcCollector;
import org.talleto.sh.cleanup.minor.TrashAndBinariesGCProvider;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.fs.dao.BinariesGcDao;
import org.talleto.storage.fs.service.ConfigsService;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.events.DeletedBinariesEvent;
import org.springframework.context.ApplicationEventPublisher;

import static org.talleto.storage.fs.service.ConfigsServiceKey.ARTIFACTORY_GC_ITERATION;

@Slf4j
public class GCServiceImpl implements GCService {

    // Iteration counter used when the persisted GC iteration can't be read; iteration 0 runs a full GC
    private final AtomicInteger fallbackGcIteration = new AtomicInteger(0);

    private final ArtifactoryBinaryService binaryService;
    private final TrashService trashService;

    /**
     * Length of the GC cycle, read once here, so later changes to the setting are not seen by this
     * instance; getGCIteration shows how it spaces the full runs.
     */
    private final int skipFullGcCount;
    private final GarbageCollectionDatastoreService garbageCollectionDatastoreService;
    private final ConfigsService configsService;

    private final BinariesGcDao binariesGcDao;

    private final ApplicationEventPublisher eventPublisher;
    private final RepositoryService repoService;

    private final SecurityService securityService;
    private final DbService dbService;
    private final StorageService storageService;
    /**
     * Read once at construction; when false, runShardingBalancerTask returns without calling the
     * storage service.
     */
    private final boolean gcCheckBalanceAfterFullGc;

    /**
     * Created in postConstruct with this instance as its cleaner, so it is null until then; the
     * setter lets tests put another collector in place.
     */
    @Getter
    @Setter
    @VisibleForTesting
    private FullGcCollector fullGcCollector;

    public GCServiceImpl(
            ArtifactoryBinaryService binaryService,
            TrashService trashService,
            GarbageCollectionDatastoreService garbageCollectionDatastoreService,
            ConfigsService configsService,
            BinariesGcDao binariesGcDao,
            ApplicationEventPublisher eventPublisher,
            RepositoryService repoService,
            SecurityService securityService,
            DbService dbService,
            StorageService storageService) {

        this.binaryService = binaryService;
        this.trashService = trashService;

        this.garbageCollectionDatastoreService = garbageCollectionDatastoreService;
        this.configsService = configsService;
        this.eventPublisher = eventPublisher;
        this.repoService = repoService;
        this.securityService = securityService;
        this.dbService = dbService;
        this.storageService = storageService;
        skipFullGcCount = ConstantValues.gcSkipFullGcBetweenMinorIterations.getInt();
        this.binariesGcDao = binariesGcDao;
        gcCheckBalanceAfterFullGc = ConstantValues.gcCheckBalanceAfterFullGc.getBoolean();
    }

    @PostConstruct
    public void postConstruct() {
        fullGcCollector = new FullGcCollector(this, storageService, binariesGcDao);
    }

    /**
     * The counter is persisted in finally so it advances even when the GC throws; in that case the
     * exception propagates and no report is saved. With the trashcan disabled the iteration value
     * is ignored and every run is a full GC.
     */
    @Override
    public GarbageCollectorInfo startGarbageCollect() {
        log.info("Triggering Garbage Collection");
        IterationResult iteration = getGCIteration();
        log.info("Running {} iteration of GC", iteration.value());

        GarbageCollectorInfo garbageCollectorInfo;
        try {
            if (trashService.isTrashcanEnabled()) {
                garbageCollectorInfo = executeTrashStrategy(iteration.isFullGc());
            } else {
                garbageCollectorInfo = fullGcCollector.start();
            }
        } finally {
            updateConfigIteration(iteration);
        }
        saveReportToMetric(garbageCollectorInfo);
        return garbageCollectorInfo;
    }

    /**
     * Failures come back through the status holder rather than being thrown; when it holds no
     * exception, the last error's message is wrapped in an IllegalStateException so both cases are
     * logged the same way.
     */
    @Override
    public void runShardingBalancerTask() {
        if (!gcCheckBalanceAfterFullGc) {
            return;
        }
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        storageService.callManualShardingBalancer(statusHolder);
        if (statusHolder.isError()) {
            String logMessage = "Sharding balancer task failed to run from gc operation: ";
            if (statusHolder.getException() != null) {
                ExceptionLogUtils.debugOrWarn(log, logMessage, statusHolder.getException());
            } else {
                ExceptionLogUtils.debugOrWarn(log, logMessage,
                        new IllegalStateException(statusHolder.getLastError().getMessage()));
            }
        }
    }

    /**
     * Same branching as startGarbageCollect, but always full and without reading or advancing the
     * iteration counter.
     */
    @Override
    @VisibleForTesting
    public GarbageCollectorInfo forceFull() {
        GarbageCollectorInfo garbageCollectorInfo;
        if (trashService.isTrashcanEnabled()) {
            garbageCollectorInfo = executeTrashStrategy(true);
        } else {
            garbageCollectorInfo = fullGcCollector.start();
        }
        saveReportToMetric(garbageCollectorInfo);
        return garbageCollectorInfo;
    }

    /**
     * A null report leaves the previously stored report in place.
     */
    private void saveReportToMetric(GarbageCollectorInfo garbageCollectorInfo) {
        if (garbageCollectorInfo != null) {
            garbageCollectionDatastoreService.saveLastGCRunInfo(garbageCollectorInfo);
        } else {
            log.info("GC finished without report");
        }
    }


    /**
     * On a full iteration the minor report is stored first, then the full GC report is returned
     * and replaces it once the caller saves it.
     */
    private GarbageCollectorInfo executeTrashStrategy(boolean shouldExecuteFull) {

        // run trashcan gc, and only if full gc iteration - run also bs gc
        if (shouldExecuteFull) {
            GarbageCollectorInfo minorGCReport = runTrashAndBinariesGarbageCollect();
            saveReportToMetric(minorGCReport);
            return fullGcCollector.start();
        }

        return runTrashAndBinariesGarbageCollect();
    }

    /**
     * Builds a new MinorGcCollector on each call, passing this instance as the cleaner both to the
     * provider and to the collector.
     */
    @VisibleForTesting
    protected GarbageCollectorInfo runTrashAndBinariesGarbageCollect() {
        return new MinorGcCollector(
                new TrashAndBinariesGCProvider(repoService, trashService, this),
                securityService,
                this,
                dbService.getDatabaseType()).start();
    }

    /**
     * Computes the next position in a cycle of skipFullGcCount runs, where 0 means a full GC. With
     * skipFullGcCount 3: stored 0 gives 1, 1 gives 2, 2 gives 0; a missing value counts as 0, so
     * the first run gives 1. If skipFullGcCount is 1 or less, every run gets 0.
     */
    private IterationResult getGCIteration() {
        boolean success;
        int nextIteration;
        try {
            String persistedGcIteration = configsService.getConfig(ARTIFACTORY_GC_ITERATION);
            int prevIteration = persistedGcIteration != null ? Integer.parseInt(persistedGcIteration) : 0;
            nextIteration = prevIteration + 1 >= skipFullGcCount ? 0 : prevIteration + 1;
            success = true;
        } catch (Exception e) {
            log.warn("Couldn't read gc iteration from configs, continue with previous state: {}", e.getMessage());
            log.debug("", e);
            nextIteration = fallbackGcIteration.updateAndGet(iter -> iter + 1 >= skipFullGcCount ? 0 : iter + 1);
            success = false;
        }
        // Keeps the in-memory counter in step with the persisted one, so a later read failure
        // continues from the last known position.
        fallbackGcIteration.set(nextIteration);
        return new IterationResult(success, nextIteration, System.currentTimeMillis());
    }

    private void updateConfigIteration(IterationResult iteration) {
        try {
            // Only a value derived from a successful read is persisted, so a fallback count never
            // replaces the stored one; the start time captured at read time goes along as the
            // timestamp.
            if (iteration.isSuccessful) {
                configsService.addOrUpdateConfig(ARTIFACTORY_GC_ITERATION, "" + iteration.value, iteration.startTime);
            }
        } catch (Exception e) {
            log.warn("GC iteration config wasn't updated: {}", e.getMessage());
            log.debug("", e);
        }
    }

    @Override
    public void deleteBlobInfos(List<String> deletedBinaries) {
        // No event is published for a null or empty list.
        if (deletedBinaries == null || deletedBinaries.isEmpty()) {
            return;
        }
        eventPublisher.publishEvent(new DeletedBinariesEvent(this, deletedBinaries));
    }

    @Override
    public boolean executeBinaryCleaner(GCCandidate candidate, GarbageCollectorInfo result) {
        // Wraps the candidate's checksums and length in a BinaryElementImpl so both overloads
        // share clean.
        BinaryElementImpl element = new BinaryElementImpl(
                candidate.sha1(),
                candidate.sha2(),
                candidate.md5(),
                candidate.length());

        return executeBinaryCleaner(element, result);
    }

    @Override
    public boolean executeBinaryCleaner(BinaryElement element, GarbageCollectorInfo result) {
        return clean(element, result);
    }

    /**
     * This method implements the clean logic for binaries gc, given BD, it will
     * delete the binary using BinaryService.
     *
     * @param bd BD to delete
     * @return True if bd deleted, false otherwise.
     */
    private boolean clean(BinaryElement bd, GarbageCollectorInfo result) {
        // Deletion is keyed by sha1 alone, and the counters in result change only when
        // deleteBinary returns true; for example, two deleted 100-byte binaries add 2 to both
        // counts and 200 to the total size.
        boolean binaryDeleted = false;
        String sha1 = bd.getSha1();
        log.debug("Targeting '{}' for deletion as it not seems to be used", sha1);
        if (binaryService.deleteBinary(sha1)) {
            result.getChecksumsCleaned().incrementAndGet();
            binaryDeleted = true;
            log.trace("Deleted {} binary", sha1);
            result.getBinariesCleaned().incrementAndGet();
            result.getTotalSizeCleaned().addAndGet(bd.getLength());
        } else {
            log.trace("Could not delete binary '{}'", sha1);
        }
        return binaryDeleted;
    }

    /**
     * Result of getGCIteration: whether it came from a successful read, the iteration value, and
     * the time the run started.
     */
    private record IterationResult(boolean isSuccessful, int value, long startTime) {
        boolean isFullGc() {
            return value == 0;
        }
    }
}
