/*
 * Maps the JDBC product name of the configured database to DbType, opening and closing one
 * connection per call.
 */
package org.talleto.storage.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.StorageException;

@RequiredArgsConstructor
public class DbService {
    private final DataSource dataSource;

    public DbType getDatabaseType() {
        try (Connection connection = dataSource.getConnection()) {
            // Locale.ROOT keeps the upper-casing independent of the default locale; a product name
            // with no DbType constant makes valueOf throw IllegalArgumentException.
            return DbType.valueOf(connection.getMetaData().getDatabaseProductName().toUpperCase(Locale.ROOT));
        } catch (SQLException e) {
            throw new StorageException("Failed to read the database type", e);
        }
    }
}
