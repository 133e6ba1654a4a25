/*
 * Entry points for triggering normal, forced full and sharding-balancer GC work, plus binary
 * cleaning.
 */
package org.talleto.sh.cleanup;

import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

public interface GCService extends GcBinariesCleaner {
    GarbageCollectorInfo startGarbageCollect();
    GarbageCollectorInfo forceFull();
    void runShardingBalancerTask();
}
