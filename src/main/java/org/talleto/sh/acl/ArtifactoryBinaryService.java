package org.talleto.sh.acl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.JdbcHelper;

@RequiredArgsConstructor
public class ArtifactoryBinaryService {
    private final JdbcHelper jdbc;
    private final File filestoreDir;

    /**
     * Deletes the binary's row and its file, filestoreDir/first 2 chars of the sha1/sha1. True
     * when the row was there.
     */
    public boolean deleteBinary(String sha1) {
        try {
            boolean deleted = jdbc.update("DELETE FROM binaries WHERE sha1 = ?", sha1) > 0;
            Files.deleteIfExists(filestoreDir.toPath().resolve(sha1.substring(0, 2)).resolve(sha1));
            return deleted;
        } catch (SQLException | IOException e) {
            throw new StorageException("Failed to delete binary " + sha1, e);
        }
    }
}
