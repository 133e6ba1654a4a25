/*
 * Reads and writes string settings in the configs table through JdbcHelper. Each row is keyed by
 * the enum constant's name().
 */
package org.talleto.storage.fs.service;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.db.JdbcHelper;

/**
 * Named values kept in the configs table.
 */
@RequiredArgsConstructor
public class ConfigsService {
    private final JdbcHelper jdbc;

    /**
     * Returns the value from the first row the query gives, or null when the key has no row.
     */
    public String getConfig(ConfigsServiceKey key) throws SQLException {
        return jdbc.query("SELECT config_value FROM configs WHERE config_name = ?", rs -> rs.getString(1), key.name())
                .stream().findFirst().orElse(null);
    }

    /**
     * MERGE with KEY (config_name) inserts a row for a new key and replaces the value and
     * last_modified of an existing one. Repeated calls for one key therefore keep rewriting the
     * same row instead of adding rows.
     */
    public void addOrUpdateConfig(ConfigsServiceKey key, String value, long lastModified) throws SQLException {
        jdbc.update("MERGE INTO configs (config_name, config_value, last_modified) KEY (config_name) VALUES (?, ?, ?)",
                key.name(), value, lastModified);
    }
}
