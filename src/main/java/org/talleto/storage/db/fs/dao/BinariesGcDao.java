package org.talleto.storage.db.fs.dao;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.talleto.common.ConstantValues;
import org.talleto.storage.db.JdbcHelper;

@RequiredArgsConstructor
public class BinariesGcDao {
    private final JdbcHelper jdbc;

    /**
     * Binaries that no node references, with a sha1 above startFromSha1 (all when null), by sha1,
     * at most gcBatchSize of them.
     */
    public List<BinaryEntity> findPotentialDeletion(String startFromSha1) throws SQLException {
        return jdbc.query("SELECT b.sha1, b.sha256, b.md5, b.size FROM binaries b WHERE b.sha1 > ? "
                        + "AND NOT EXISTS (SELECT 1 FROM nodes n WHERE n.sha1 = b.sha1) ORDER BY b.sha1 LIMIT ?",
                rs -> new BinaryEntity(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4)),
                startFromSha1 == null ? "" : startFromSha1, ConstantValues.gcBatchSize.getInt());
    }

    public record BinaryEntity(String sha1, String sha2, String md5, long length) {
    }
}
