/*
 * Unchecked wrapper thrown around SQL and I/O failures, keeping the cause.
 */
package org.talleto.storage;

public class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
