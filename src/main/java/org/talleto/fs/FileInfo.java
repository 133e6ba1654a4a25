/*
 * Immutable file description; getSha1 returns null when no checksums are attached instead of
 * failing.
 */
package org.talleto.fs;

import lombok.Value;

import org.talleto.checksum.ChecksumsInfo;

@Value
public class FileInfo implements ItemInfo {
    String relPath;
    long size;
    ChecksumsInfo checksumsInfo;

    public String getSha1() {
        return checksumsInfo == null ? null : checksumsInfo.getSha1();
    }
}
