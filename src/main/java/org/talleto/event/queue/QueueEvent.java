/*
 * Read view of a queued event: id, time, type and prefixed hint texts.
 */
package org.talleto.event.queue;

import java.util.Set;

import org.talleto.event.EventType;

public interface QueueEvent {
    long getEventId();

    long getTimestamp();

    EventType getType();

    Set<String> getHints();
}
