// Stand-in for the binary store's sharding balancer, which this module does not rebuild: the
// filestore here is one folder with no shards, so a balancing request is recorded as an error.
package org.talleto.storage;

import java.io.File;

import org.talleto.api.common.BasicStatusHolder;

public class StorageService {
    private final File filestoreDir;

    public StorageService(File filestoreDir) {
        this.filestoreDir = filestoreDir;
    }

    public void callManualShardingBalancer(BasicStatusHolder statusHolder) {
        statusHolder.error("The filestore " + filestoreDir + " has no shards to balance", null);
    }
}
