/*
 * Reads trash items as GC candidates in path order and removes them one at a time. Removal deletes
 * the nodes row first, then publishes a delete VfsItemEvent built from the candidate, then commits
 * the current storage session.
 */
package org.talleto.repo.trash;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.talleto.checksum.ChecksumsInfo;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.storage.GCCandidate;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.JdbcHelper;
import org.talleto.storage.db.fs.model.DbMutableFile;
import org.talleto.storage.fs.VfsItemEvent;
import org.talleto.storage.fs.session.StorageSessionHolder;
import org.springframework.context.ApplicationEventPublisher;

/**
 * The trashcan: the items of the repo {@value #TRASH_REPO}. A candidate's repoPath is the item's
 * path in it.
 */
@RequiredArgsConstructor
public class TrashService {
    public static final String TRASH_REPO = "trashcan";

    private final JdbcHelper jdbc;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Read on each call, so the trashcanEnabled property can change the answer between calls.
     */
    public boolean isTrashcanEnabled() {
        return ConstantValues.trashcanEnabled.getBoolean();
    }

    public List<GCCandidate> getGCCandidatesFromTrash() {
        try {
            // There is no offset, so a repeated call returns the same first gcBatchSize paths
            // until those rows are deleted, which undeployFromTrash does.
            return jdbc.query("SELECT path, sha1, sha256, md5, size FROM nodes WHERE repo = ? ORDER BY path LIMIT ?",
                    rs -> new GCCandidate(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                            rs.getLong(5)),
                    TRASH_REPO, ConstantValues.gcBatchSize.getInt());
        } catch (SQLException e) {
            throw new StorageException("Failed to read the trash", e);
        }
    }

    /**
     * Deletes the item in a storage session, which its commit ends.
     */
    public void undeployFromTrash(GCCandidate candidate) {
        try {
            // If this delete throws, no event is published and no commit happens.
            jdbc.update("DELETE FROM nodes WHERE repo = ? AND path = ?", TRASH_REPO, candidate.repoPath());
        } catch (SQLException e) {
            throw new StorageException("Failed to delete " + candidate.repoPath() + " from the trash", e);
        }
        // The item is rebuilt from the candidate because its row is already gone; sha2 becomes the
        // sha256 checksum.
        FileInfo info = new FileInfo(candidate.repoPath(), candidate.length(),
                new ChecksumsInfo(candidate.sha1(), candidate.sha2()));
        // Current and original info are the same object, so listeners reading either one see the
        // same path, size and checksums.
        eventPublisher.publishEvent(new VfsItemEvent(new DbMutableFile(info, info), VfsItemEvent.Type.delete));
        StorageSessionHolder.getSession().commit();
    }
}
