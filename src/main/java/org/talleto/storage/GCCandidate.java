package org.talleto.storage;

/**
 * A binary that may be collected. repoPath is the path of the trash item it comes from, null for a
 * candidate made from a storage event.
 */
public record GCCandidate(String repoPath, String sha1, String sha2, String md5, long length) {
}
