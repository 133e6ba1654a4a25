/*
 * query maps each row into a list through a RowMapper, and update returns the affected row count.
 * Both bind parameters through prepare, and try-with-resources closes the result set, statement
 * and connection before returning.
 */
package org.talleto.storage.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

/**
 * Runs one statement on a connection of its own; every value is a parameter.
 */
@RequiredArgsConstructor
public class JdbcHelper {
    private final DataSource dataSource;

    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            // Rows are mapped while the result set is still open, so each mapper call reads only
            // the current row; the list holds the mapped values after close.
            List<T> rows = new ArrayList<>();
            while (resultSet.next()) {
                rows.add(mapper.map(resultSet));
            }
            return rows;
        }
    }

    public int update(String sql, Object... params) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1, hence i + 1, and setObject picks the SQL type
            // from each Java value.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    @FunctionalInterface
    public interface RowMapper<T> {
        /**
         * A SQLException thrown here leaves query after its resources are closed.
         */
        T map(ResultSet resultSet) throws SQLException;
    }
}
