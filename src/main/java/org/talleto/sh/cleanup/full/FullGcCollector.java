/*
 * Runs a full garbage collection as a loop of batches: it pages through candidate binaries from
 * the DAO, deletes each batch in parallel on a fixed worker pool, then removes blob infos for the
 * SHA-256 of each binary actually deleted. Each page resumes after the SHA-1 of the previous
 * page's last element. The loop ends when a page is empty, a batch deletes nothing, the iteration
 * limit or run-time limit is passed, or the shared failure counter reaches its threshold. The
 * GarbageCollectorInfo result gathers counts and flags throughout and is finalised before it is
 * returned.
 */
package org.talleto.sh.cleanup.full;

import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.concurrent.ArtifactoryExecutor;
import org.talleto.concurrent.ArtifactoryExecutorFactory;
import org.talleto.concurrent.ThreadPoolConfig;
import org.talleto.sh.cleanup.GarbageCollectorStrategy;
import org.talleto.sh.cleanup.GcBinariesCleaner;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.fs.dao.BinariesGcDao;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.storage.StorageException;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.exceptions.BinaryDbException;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;

/**
 * Runs a full GC, deleting potentially unreferenced binaries in batches.
 */
@Slf4j
public class FullGcCollector {

    private final GcBinariesCleaner gcService;
    private final StorageService storageService;
    private final BinariesGcDao binariesGcDao;

    /**
     * Failures allowed across the whole run; once reached, pending delete tasks skip their work
     * and the loop stops.
     */
    private final int gcFailCountThreshold;
    /**
     * Maximum number of batches per run, treated as at least 1.
     */
    private final long gcBinariesToDeleteIterationAmount;
    private final long gcMaxRunTimeMilliseconds;
    private final long gcSleepBetweenIterationsSeconds;
    private final boolean gcCheckBalanceAfterFullGc;

    private final ArtifactoryExecutor executorService;

    public FullGcCollector(GcBinariesCleaner gcService, StorageService storageService, BinariesGcDao binariesGcDao) {
        this.gcService = gcService;
        this.storageService = storageService;
        this.binariesGcDao = binariesGcDao;
        this.gcFailCountThreshold = ConstantValues.gcFailCountThreshold.getInt();
        this.gcBinariesToDeleteIterationAmount = ConstantValues.gcBinariesToDeleteIterationAmount.getLong();
        // Configured minutes are converted to milliseconds, so 60 minutes gives a limit of
        // 3,600,000 ms after the start time.
        this.gcMaxRunTimeMilliseconds = TimeUnit.MINUTES.toMillis(ConstantValues.gcMaxRunTimeMinutes.getLong());
        this.gcSleepBetweenIterationsSeconds = ConstantValues.gcSleepBetweenIterationsSeconds.getLong();
        this.gcCheckBalanceAfterFullGc = ConstantValues.gcCheckBalanceAfterFullGc.getBoolean();

        // At least one worker; a configured 0 gives 1 thread.
        int numOfThreads = Math.max(ConstantValues.gcNumberOfWorkersThreads.getInt(), 1);
        // Core and max threads are equal and the queue is unbounded, so the pool keeps a fixed
        // number of workers and queues extra tasks.
        executorService = ArtifactoryExecutorFactory.newClassicThreadPool(
                ThreadPoolConfig.builder()
                        .queue(new LinkedBlockingQueue<>())
                        .corePoolSize(numOfThreads)
                        .maxThreads(numOfThreads)
                        .threadNameFormat("art-gc-%s")
                        .keepAliveTimeout(1)
                        .keepAliveTimeoutTimeUnit(TimeUnit.SECONDS)
                        .build(),
                        ContextHelper.get(),
                true
        );
    }

    @NonNull
    public GarbageCollectorInfo start() {
        GarbageCollectorInfo result = new GarbageCollectorInfo(GarbageCollectorStrategy.FULL.name(), gcFailCountThreshold);
        int previousCheckSumsCleaned = 0;
        // start ongoing loop to find digests to delete and start gc-ing them
        int iteration = 1;
        // MAX_VALUE lets the first batch pass the "previous batch deleted something" check.
        int prevIterDeletedBinaries = Integer.MAX_VALUE;
        long maxEndTime = result.getGcStartTime() + gcMaxRunTimeMilliseconds;
        try {
            // The first page is requested with null, which the method accepts as the starting
            // point.
            List<BinaryElement> binsToDelete = findPotentialDeletion(null);
            // A non-empty page is required to enter the loop, so binsToDelete.getLast() below
            // always has an element.
            while (shouldRunNextBatch(binsToDelete.size(), prevIterDeletedBinaries,
                    iteration, maxEndTime, result)) {
                // No sleep before the first batch.
                sleepBetweenGcIterations(iteration);
                log.info("Found {} candidates for deletion, current iteration count is {}, deleted on previous iterations {}",
                        binsToDelete.size(), iteration, result.getBinariesCleaned().get());
                result.addCandidatesForDeletion(binsToDelete.size());
                Collection<BinaryElement> deletedBinaries = deleteBinaries(result, binsToDelete);
                // Only binaries that were actually deleted lose their blob infos; skipped or
                // failed ones keep them.
                gcService.deleteBlobInfos(deletedBinaries.stream().map(BinaryElement::getSha2).toList());
                if (result.getChecksumsCleaned().get() - previousCheckSumsCleaned > 0) {
                    previousCheckSumsCleaned = result.getChecksumsCleaned().get();
                }

                // The increment comes before the failure check, so after a break iteration - 1
                // still equals the number of batches run, which the final log reports.
                iteration++;
                if (result.maxFailuresReached()) {
                    log.warn("The GC is stopping because max amount of failures was reached");
                    break;
                }

                // If this batch deleted nothing, the next check stops the loop, so a page that
                // keeps failing is not retried forever.
                prevIterDeletedBinaries = deletedBinaries.size();

                // Continue searching from the sha1 of the last element in the current batch
                binsToDelete = findPotentialDeletion(binsToDelete.getLast().getSha1());
            }
        } catch (BinaryDbException e) {
            // Propagate the exception as a storage exception
            throw new StorageException(e);
        }

        log.info("Found {} candidates for deletion, iteration count is {}, deleted {} binaries, total size of {} bytes",
                result.getCandidatesForDeletion(), iteration - 1, result.getBinariesCleaned().get(),
                result.getTotalSizeCleaned().get());
        // End time, status and the printed summary are set only on normal exit; a
        // BinaryDbException or GcOperationException leaves start without them.
        result.setGcEndTime(System.currentTimeMillis());
        result.calcStatus();
        result.printCollectionInfo();

        return result;
    }

    private List<BinaryElement> findPotentialDeletion(@Nullable String startFromSha1) throws BinaryDbException {
        try {
            return binariesGcDao.findPotentialDeletion(startFromSha1).stream()
                    .map(this::toBinaryElement)
                    .toList();
        } catch (SQLException e) {
            log.error("Could not find potential binaries to delete: {}", e.getMessage());
            log.trace("", e);
            // A checked SQLException becomes a BinaryDbException, which start turns into a
            // StorageException.
            throw new BinaryDbException("Could not find potential binaries to delete!", e);
        }
    }

    private BinaryElement toBinaryElement(final BinariesGcDao.BinaryEntity bd) {
        return new BinaryElementImpl(bd.sha1(), bd.sha2(), bd.md5(), bd.length());
    }

    /**
     * Decides whether another batch runs, and flags the result only when a limit, not lack of
     * work, is the reason to stop. With an iteration amount of 3, batches 1 to 3 run; at iteration
     * 4, with candidates left and progress made, the max-iterations flag is set and false is
     * returned. An empty page or a batch that deleted nothing returns false without setting any
     * flag.
     */
    private boolean shouldRunNextBatch(int binsToDelete, int prevDeletedBinaries, int currIteration,
                                       long endTime, GarbageCollectorInfo result) {

        // an atempt to stop the gc by maximum number of iterations threshold was made
        if (currIteration > Math.max(1, gcBinariesToDeleteIterationAmount) &&
                binsToDelete != 0 && prevDeletedBinaries != 0) {
            log.warn("The GC is stopping because the maximum iterations count threshold ({}) was exceeded",
                    gcBinariesToDeleteIterationAmount);
            result.setInterruptedByMaxNumberOfIterations(true);
        }

        // The time is read once so the logged reason and the returned decision use the same
        // instant.
        long currentTime = System.currentTimeMillis();

        // an atempt to stop the gc by max run time threshold was made
        if (currentTime >= endTime && binsToDelete != 0 && prevDeletedBinaries != 0) {
            log.warn("The GC is stopping because the max run time was reached");
            result.setInterruptedByMaxRunTime(true);
        }

        return binsToDelete != 0 && prevDeletedBinaries != 0 &&
                currIteration <= Math.max(1, gcBinariesToDeleteIterationAmount) &&
                currentTime < endTime;
    }

    private void sleepBetweenGcIterations(int iteration) {
        // Values below 1 second turn the pause off.
        if (iteration <= 1 || gcSleepBetweenIterationsSeconds < 1) {
            return;
        }
        try {
            log.debug("Entering a sleep between GC iterations for {} seconds", gcSleepBetweenIterationsSeconds);
            Thread.sleep(TimeUnit.SECONDS.toMillis(gcSleepBetweenIterationsSeconds));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so code further up can still see it.
            Thread.currentThread().interrupt();
            log.warn("The GC thread was interrupted during the sleep between iterations: {}", e.getMessage());
            log.trace("", e);
            // Unchecked, so it leaves start uncaught, skipping the final summary.
            throw new GcOperationException("The GC thread was interrupted during the sleep between iterations", e);
        }
    }

    /**
     * Deletes one batch in parallel and returns only the binaries the cleaner reported as deleted;
     * failed or skipped ones are not included.
     */
    private Collection<BinaryElement> deleteBinaries(final GarbageCollectorInfo result,
                                                     Collection<BinaryElement> binsToDelete) {

        AtomicInteger totalFailuresCount = result.getFailures();
        // A concurrent queue because worker threads add to it at the same time.
        Queue<BinaryElement> deletedBinaries = new ConcurrentLinkedQueue<>();

        List<Callable<Boolean>> deleteTasks = Lists.newArrayList();

        for (BinaryElement be : binsToDelete) {
            deleteTasks.add(() -> {
                // Each task reads the shared run-wide counter first, so once the threshold is
                // reached the tasks still queued return without touching storage.
                int failuresCount = totalFailuresCount.get();
                if (failuresCount >= gcFailCountThreshold) {
                    return false;
                }

                log.trace("Candidate for deletion: {}", be);
                try {
                    boolean deleted = gcService.executeBinaryCleaner(be, result);
                    // A false result without an exception is a skip, not a failure, and does not
                    // raise the counter.
                    if(deleted) {
                        deletedBinaries.add(be);
                        return true;
                    }
                } catch (Exception e) {
                    // Counts failures for the whole run, not just this batch, since the counter
                    // belongs to the result.
                    int currentFailuresCount = totalFailuresCount.incrementAndGet();
                    String msg = "Caught Exception, trying to clean %s :".formatted(be.getSha1());
                    ExceptionLogUtils.debugOrWarn(log, msg, e);
                    log.info("Current exceptions count is: {}", currentFailuresCount);
                }

                return false;
            });
        }
        // invoke deletion
        try {
            // invokeAll blocks until every task has finished, so deletedBinaries is complete when
            // it is returned.
            executorService.invokeAll(deleteTasks);
        } catch (InterruptedException e) {
            log.error("Failed while trying to invoke delete binaries: {}", e.getMessage(), e);
            // On interrupt, the binaries deleted so far are still returned and the interrupt flag
            // is kept.
            Thread.currentThread().interrupt();
        }

        if (totalFailuresCount.get() >= gcFailCountThreshold) {
            log.error("Stopping binaries deletion. Maximum amount of failures was reached: {}", gcFailCountThreshold);
        }

        return deletedBinaries;
    }
}
