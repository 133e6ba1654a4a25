/*
 * Immutable queue event handed to consumers; it adds a repository key to the QueueEvent fields.
 */
package org.talleto.repo.event;

import java.util.Set;

import lombok.Value;

import org.talleto.event.EventType;
import org.talleto.event.queue.QueueEvent;

@Value
public class EventInfo implements QueueEvent {
    long eventId;
    long timestamp;
    EventType type;
    String repoKey;
    Set<String> hints;
}
