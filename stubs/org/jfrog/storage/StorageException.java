// Stand-in for the storage library's unchecked storage failure, written from its callers in this module.
package org.jfrog.storage;

public class StorageException extends RuntimeException {

    public StorageException(Throwable cause) {
        super(cause);
    }
}
