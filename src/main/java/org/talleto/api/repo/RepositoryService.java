/*
 * Answers whether any row of the nodes table has a given sha1, using one bounded query through
 * JdbcHelper and wrapping SQL failures in StorageException.
 */
package org.talleto.api.repo;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.JdbcHelper;

@RequiredArgsConstructor
public class RepositoryService {
    private final JdbcHelper jdbc;

    /**
     * True when a repository item references the sha1.
     */
    public boolean existsBySha1(String sha1) {
        try {
            // LIMIT 1 stops at the first match, and the mapper ignores the row's content, so a
            // non-empty list means a hit.
            return !jdbc.query("SELECT 1 FROM nodes WHERE sha1 = ? LIMIT 1", rs -> true, sha1).isEmpty();
        } catch (SQLException e) {
            throw new StorageException("Failed to look up items of sha1 " + sha1, e);
        }
    }
}
