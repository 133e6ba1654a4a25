/*
 * Persists GC storage events through StorageEventsDao and serves them back to the queue as
 * EventInfo objects carrying checksum, size and data hints. Reads and appends turn SQLException
 * into StorageException, while the deletes and the deduplication helpers log the failure and fall
 * back to a neutral result so a GC batch can go on. Only events older than a configured delay are
 * handed out.
 */
package org.talleto.sh.cleanup.events;

import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.talleto.common.ConstantValues;
import org.talleto.event.EventHintType;
import org.talleto.repo.event.EventInfo;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.event.dao.StorageEventsDao;
import org.talleto.storage.event.StorageEventInfo;
import org.jfrog.common.ClockUtils;
import org.jfrog.common.ExceptionLogUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageEventsServiceImpl implements StorageEventsService {
    private static final Logger log = LoggerFactory.getLogger(StorageEventsServiceImpl.class);
    public static final String JFROG_INTERNAL_GC_HOLDER = "jfrog-internal-gc-holder";
    private final StorageEventsDao storageEventsDao;
    /**
     * Read once at construction; events whose age is at most this many milliseconds are held back
     * from getEventsAfter.
     */
    private final long eventsCleanupDelayMillis;

    public StorageEventsServiceImpl(StorageEventsDao storageEventsDao) {
        this.storageEventsDao = storageEventsDao;
        eventsCleanupDelayMillis = ConstantValues.gcEventsCleanupDelayMillis.getLong();
    }

    @Override
    public long getEventsCount() {
        try {
            return storageEventsDao.getEventsCount();
        } catch (SQLException e) {
            throw new StorageException("Failed to count events", e);
        }
    }

    @Override
    public void appendEvents(@Nullable List<StorageEventInfo> events) {
        // Null or empty input is a no-op, so callers can pass an empty retry list without a DAO
        // call.
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            storageEventsDao.createBulk(events);
        } catch (SQLException e) {
            throw new StorageException("Failed to persist events", e);
        }

        logEvents(events);
    }

    @Override
    public List<EventInfo> getEventsAfter(long eventId, @Nullable String repoKey, @Nullable String fileSuffix,
                                          int limit, String cursorType) {
        try {
            List<StorageEventInfo> gcEventInfos = storageEventsDao.loadEventsByParams(eventId, limit);
            return getFilteredEventsByTimestamp(gcEventInfos).stream()
                    .map(gcHint -> {
                        // Each value is written behind its hint prefix;
                        // StorageEventsQueueConfigurationRegistrar reads them back with the same
                        // prefixes and parses the BinLength hint as a long.
                        Set<String> gcEventHints = Sets.newHashSet(
                                EventHintType.Sha1Checksum.getPrefix() + gcHint.sha1(),
                                EventHintType.Sha256Checksum.getPrefix() + gcHint.sha256(),
                                EventHintType.BinLength.getPrefix() + gcHint.size());
                        if (gcHint.data() != null) {
                            gcEventHints.add(StorageEventInfo.Data.withGCDataHintPrefix(gcHint.data()));
                        }
                        return new EventInfo(
                                gcHint.eventId(),
                                gcHint.timestamp(),
                                gcHint.type(),
                                JFROG_INTERNAL_GC_HOLDER,
                                gcEventHints
                        );
                    }).toList();
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve storage events", e);
        }
    }

    @NonNull
    private List<StorageEventInfo> getFilteredEventsByTimestamp(List<StorageEventInfo> gcEventInfos) {
        List<StorageEventInfo> filteredEventsByTimestamp = new ArrayList<>();
        long currentTime = ClockUtils.epochMillis();
        // Stops at the first event still within the cleanup delay; the events are expected ordered by timestamp
        for (StorageEventInfo storageEvent : gcEventInfos) {
            long timeDifference = currentTime - storageEvent.timestamp();
            // Example with a delay of 60000: at time 1,000,000 an event stamped 930,000 is 70,000
            // old and is returned, while one stamped 950,000 is 50,000 old and ends the loop, so
            // no later event is returned in this call.
            if (timeDifference <= eventsCleanupDelayMillis) {
                break;
            }
            filteredEventsByTimestamp.add(storageEvent);
        }
        return filteredEventsByTimestamp;
    }

    @Override
    public int countEventsAfter(long eventId, String repoKey, String fileSuffix) {
        try {
            return storageEventsDao.countEventsByParams(eventId);
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve storage events", e);
        }
    }

    private void logEvents(@NonNull List<StorageEventInfo> events) {
        if (log.isDebugEnabled()) {
            events.forEach(e -> log.debug("{}|{}|{}", e.eventId(), e.type(), e.sha1()));
        }
    }

    @Override
    public void deleteHintsBySha(List<String> shaToDelete) {
        // A SQL failure is logged and swallowed, so no exception reaches the caller.
        try {
            storageEventsDao.deleteEventsBySha1(shaToDelete);
        } catch (SQLException e) {
            log.error("Failed to clean GC hint {}", e.getMessage(), e);
        }
    }

    @Override
    public void deleteByCursor(long cursorId) {
        try {
            storageEventsDao.deleteByCursor(cursorId);
        } catch (SQLException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to clean GC hint", e);
        }
    }

    @Override
    public int deleteAllPreviousBySha1(String sha1) {
        try {
            return storageEventsDao.deleteAllPreviousBySHA1(sha1);
        } catch (SQLException e) {
            ExceptionLogUtils.debugOrWarn(log, "Failed to delete previous entries of SHA1 %s".formatted(sha1), e);
            // -1 marks a failure; the registrar adds only positive counts to its squashed metric.
            return -1;
        }
    }

    @Override
    public List<StorageEventInfo> getLatestEventsBySHA1(List<String> sha1s) {
        try {
            return storageEventsDao.getLatestEventsBySHA1(sha1s);
        } catch (SQLException e) {
            ExceptionLogUtils.debugOrWarn(log,
                    "Failed to retrieve storage event records of list of %d SHA1s".formatted(sha1s.size()), e);
            // An empty result makes the caller treat every event as the latest for its SHA1, so
            // deduplication against the DB is skipped for that batch.
            return List.of();
        }
    }
}
