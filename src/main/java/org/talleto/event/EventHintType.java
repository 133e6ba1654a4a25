package org.talleto.event;

import java.util.Set;

/**
 * A hint is a text of an event: the type's prefix, then the value.
 */
public enum EventHintType {
    Sha1Checksum("sha1:"),
    Sha256Checksum("sha256:"),
    BinLength("length:");

    private final String prefix;

    EventHintType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The text after the type's prefix in the first hint that has it, or null.
     */
    public static String getValue(Set<String> hints, EventHintType type) {
        return hints.stream()
                .filter(hint -> hint.startsWith(type.prefix))
                .map(hint -> hint.substring(type.prefix.length()))
                .findFirst()
                .orElse(null);
    }
}
