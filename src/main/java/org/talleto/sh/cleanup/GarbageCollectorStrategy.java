/*
 * Names of the garbage collection strategies a run can use.
 */
package org.talleto.sh.cleanup;

public enum GarbageCollectorStrategy {
    FULL, EVENTS_GC, TRASH_AND_BINARIES, TRASH, TRASH_BINARIES_MARKED_FOR_GC
}
