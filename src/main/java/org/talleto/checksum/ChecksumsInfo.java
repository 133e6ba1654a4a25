/*
 * Immutable pair of sha1 and sha256 texts, with getters and value equality.
 */
package org.talleto.checksum;

import lombok.Value;

@Value
public class ChecksumsInfo {
    String sha1;
    String sha256;
}
