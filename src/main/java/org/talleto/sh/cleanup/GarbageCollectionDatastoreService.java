/*
 * Holds only the latest GC report in memory; each save replaces it, and nothing is persisted.
 */
package org.talleto.sh.cleanup;

import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;

public class GarbageCollectionDatastoreService {

    private GarbageCollectorInfo lastGCRunInfo;

    public void saveLastGCRunInfo(GarbageCollectorInfo lastGCRunInfo) {
        this.lastGCRunInfo = lastGCRunInfo;
    }

    public GarbageCollectorInfo getLastGCRunInfo() {
        return this.lastGCRunInfo;
    }

}
