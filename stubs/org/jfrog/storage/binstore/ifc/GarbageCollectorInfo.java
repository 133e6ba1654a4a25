// Stand-in for the storage library's garbage collection report, written from its callers in this module.
package org.jfrog.storage.binstore.ifc;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class GarbageCollectorInfo {
    private final String strategy;
    private final int failCountThreshold;
    private final long gcStartTime = System.currentTimeMillis();
    @Setter
    private long gcEndTime;
    private long candidatesForDeletion;
    private final AtomicInteger checksumsCleaned = new AtomicInteger();
    private final AtomicInteger binariesCleaned = new AtomicInteger();
    @Setter
    private AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger eventsGcCandidates = new AtomicInteger();
    private final AtomicLong totalSizeCleaned = new AtomicLong();
    @Setter
    private boolean interruptedByMaxNumberOfIterations;
    @Setter
    private boolean interruptedByMaxRunTime;
    private String status = "RUNNING";

    public GarbageCollectorInfo(String strategy, int failCountThreshold) {
        this.strategy = strategy;
        this.failCountThreshold = failCountThreshold;
    }

    public void addCandidatesForDeletion(int candidates) {
        candidatesForDeletion += candidates;
    }

    public boolean maxFailuresReached() {
        return failures.get() >= failCountThreshold;
    }

    public void calcStatus() {
        if (interruptedByMaxNumberOfIterations || interruptedByMaxRunTime) {
            status = "INTERRUPTED";
        } else if (maxFailuresReached()) {
            status = "FAILED";
        } else if (failures.get() > 0) {
            status = "COMPLETED_WITH_FAILURES";
        } else {
            status = "COMPLETED";
        }
    }

    public String generateGcLogReport() {
        long duration = (gcEndTime > 0 ? gcEndTime : System.currentTimeMillis()) - gcStartTime;
        return "Storage GC (" + strategy + ") report:\n"
                + "  status: " + status + "\n"
                + "  duration: " + duration + " ms\n"
                + "  candidates for deletion: " + candidatesForDeletion + "\n"
                + "  checksums cleaned: " + checksumsCleaned.get() + ", binaries cleaned: " + binariesCleaned.get()
                + ", failures: " + failures.get() + ", events GC candidates: " + eventsGcCandidates.get() + "\n"
                + "  total size cleaned: " + totalSizeCleaned.get() + " bytes";
    }

    public void printCollectionInfo() {
        log.info(generateGcLogReport());
    }
}
