/*
 * Inserts storage events, reads them in id order after a cursor, counts them, and deletes them by
 * sha1, by cursor, or as older duplicates of a sha1. Each statement runs on a fresh connection,
 * and SQLException propagates to the caller.
 */
package org.talleto.storage.db.event.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.talleto.event.EventType;
import org.talleto.storage.db.JdbcHelper;
import org.talleto.storage.event.StorageEventInfo;

/**
 * The storage_events table; ids come from the database, in the order the events were added.
 */
@RequiredArgsConstructor
public class StorageEventsDao {
    /**
     * This order is what toEvent reads by index, 1 to 7.
     */
    private static final String COLUMNS = "event_id, timestamp, type, sha1, sha256, size, data";

    private final JdbcHelper jdbc;

    public long getEventsCount() throws SQLException {
        // COUNT(*) returns exactly one row, so getFirst finds it.
        return jdbc.query("SELECT COUNT(*) FROM storage_events", rs -> rs.getLong(1)).getFirst();
    }

    public void createBulk(List<StorageEventInfo> events) throws SQLException {
        // All events of one call share this timestamp; event ids come from the database.
        long now = System.currentTimeMillis();
        for (StorageEventInfo event : events) {
            // One insert per event, each on its own connection, so inserts before a failing one
            // stay stored; null data is stored as null.
            jdbc.update("INSERT INTO storage_events (timestamp, type, sha1, sha256, size, data) VALUES (?, ?, ?, ?, ?, ?)",
                    now, event.type().name(), event.sha1(), event.sha256(), event.size(),
                    event.data() == null ? null : event.data().toText());
        }
    }

    public List<StorageEventInfo> loadEventsByParams(long afterId, int limit) throws SQLException {
        // Strictly after afterId and ascending; ids 3, 6, 9, 12 with afterId 5 and limit 2 give 6
        // and 9.
        return jdbc.query("SELECT " + COLUMNS + " FROM storage_events WHERE event_id > ? ORDER BY event_id LIMIT ?",
                StorageEventsDao::toEvent, afterId, limit);
    }

    public int countEventsByParams(long afterId) throws SQLException {
        return jdbc.query("SELECT COUNT(*) FROM storage_events WHERE event_id > ?", rs -> rs.getInt(1), afterId)
                .getFirst();
    }

    public void deleteEventsBySha1(List<String> sha1s) throws SQLException {
        // The cast passes the array as the single ANY parameter; without it, varargs would bind
        // each sha1 as a separate parameter.
        jdbc.update("DELETE FROM storage_events WHERE sha1 = ANY(?)", (Object) sha1s.toArray(String[]::new));
    }

    public void deleteByCursor(long eventId) throws SQLException {
        // Inclusive, so the event with that id is removed too.
        jdbc.update("DELETE FROM storage_events WHERE event_id <= ?", eventId);
    }

    /**
     * Deletes all events of the sha1 but its newest; returns how many.
     */
    public int deleteAllPreviousBySHA1(String sha1) throws SQLException {
        // Events 4, 7, 9 for a sha1 remove 4 and 7 and return 2; a sha1 with at most one event
        // removes nothing.
        return jdbc.update("DELETE FROM storage_events WHERE sha1 = ? AND event_id < "
                + "(SELECT MAX(event_id) FROM storage_events WHERE sha1 = ?)", sha1, sha1);
    }

    public List<StorageEventInfo> getLatestEventsBySHA1(List<String> sha1s) throws SQLException {
        // Returns the newest event of each listed sha1 that has one; with no ORDER BY, row order
        // is not fixed.
        return jdbc.query("SELECT " + COLUMNS + " FROM storage_events WHERE event_id IN "
                        + "(SELECT MAX(event_id) FROM storage_events WHERE sha1 = ANY(?) GROUP BY sha1)",
                StorageEventsDao::toEvent, (Object) sha1s.toArray(String[]::new));
    }

    private static StorageEventInfo toEvent(ResultSet rs) throws SQLException {
        String data = rs.getString(7);
        // valueOf throws IllegalArgumentException for an unknown type name.
        return new StorageEventInfo(rs.getLong(1), rs.getLong(2), EventType.valueOf(rs.getString(3)),
                rs.getString(4), rs.getString(5), rs.getLong(6),
                data == null ? null : StorageEventInfo.Data.fromText(data));
    }
}
