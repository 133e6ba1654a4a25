// Stand-in for the storage library's binaries-sync event, written from its callers in this module.
package org.jfrog.storage.events;

import java.util.List;

import lombok.Getter;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.springframework.context.ApplicationEvent;

@Getter
public class BinariesSyncEvent extends ApplicationEvent {
    private final List<BinaryElement> deletedBinaries;

    public BinariesSyncEvent(Object source, List<BinaryElement> deletedBinaries) {
        super(source);
        this.deletedBinaries = deletedBinaries;
    }
}
