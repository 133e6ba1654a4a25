package org.talleto.sh.cleanup.full;

/**
 * Unchecked exception for failed GC operations.
 */
public class GcOperationException extends RuntimeException {
    /**
     * Thrown when the GC thread is interrupted between iterations.
     */
    public GcOperationException(final String msg, final Throwable e) {
        super(msg, e);
    }
}
