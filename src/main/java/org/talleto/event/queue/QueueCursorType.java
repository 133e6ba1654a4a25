/*
 * Cursor kinds; configurations are selected by it, and its name is passed on.
 */
package org.talleto.event.queue;

public enum QueueCursorType {
    GC
}
