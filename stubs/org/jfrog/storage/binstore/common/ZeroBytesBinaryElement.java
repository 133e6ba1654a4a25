// Stand-in for the storage library's zero-length binary helper, written from its callers in this module.
package org.jfrog.storage.binstore.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class ZeroBytesBinaryElement {

    private static final String ZERO_BYTES_SHA1 = sha1OfEmptyContent();

    private ZeroBytesBinaryElement() {
    }

    public static boolean isZeroBytesSha1(String sha1) {
        return ZERO_BYTES_SHA1.equalsIgnoreCase(sha1);
    }

    private static String sha1OfEmptyContent() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(new byte[0]));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
