/*
 * Callback applied to a single GC candidate with the current run's report.
 */
package org.talleto.sh.cleanup;

import org.talleto.storage.GCCandidate;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

@FunctionalInterface
public interface GCFunction {
    boolean accept(GCCandidate gcCandidate, GarbageCollectorInfo garbageCollectorInfo);
}
