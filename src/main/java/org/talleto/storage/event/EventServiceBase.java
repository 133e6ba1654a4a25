package org.talleto.storage.event;

import java.util.List;

import org.talleto.repo.event.EventInfo;

/**
 * Stores the events of a queue and hands them out by cursor.
 */
public interface EventServiceBase<T> {
    long getEventsCount();

    void appendEvents(List<T> events);

    List<EventInfo> getEventsAfter(long eventId, String repoKey, String fileSuffix, int limit, String cursorType);

    int countEventsAfter(long eventId, String repoKey, String fileSuffix);
}
