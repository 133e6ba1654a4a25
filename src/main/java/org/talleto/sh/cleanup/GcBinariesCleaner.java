/*
 * Operations collectors call to delete binaries for GC candidates or binary elements and to
 * announce deleted binaries.
 */
package org.talleto.sh.cleanup;

import java.util.List;

import org.talleto.storage.GCCandidate;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;

public interface GcBinariesCleaner {
    void deleteBlobInfos(List<String> deletedBinaries);

    boolean executeBinaryCleaner(GCCandidate candidate, GarbageCollectorInfo garbageCollectorInfo);

    boolean executeBinaryCleaner(BinaryElement element, GarbageCollectorInfo result);
}
