// Stand-in for the storage library's checked binaries-database failure, written from its callers in this module.
package org.jfrog.storage.binstore.exceptions;

public class BinaryDbException extends Exception {

    public BinaryDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
