package org.talleto.storage.event;

import java.util.Set;

import lombok.AllArgsConstructor;

import org.talleto.event.EventType;

/**
 * A row of the storage_events table. Events made in a session have id and timestamp 0 until they
 * are stored, so equal events are equal.
 */
public record StorageEventInfo(long eventId, long timestamp, EventType type, String sha1, String sha256, long size,
                               StorageEventInfo.Data data) {

    public StorageEventInfo(EventType type, String sha1, String sha256, long size) {
        this(type, sha1, sha256, size, null);
    }

    public StorageEventInfo(EventType type, String sha1, String sha256, long size, Data data) {
        this(0, 0, type, sha1, sha256, size, data);
    }

    public int getRetryCount() {
        return data == null ? 0 : data.getRetryCount();
    }

    public StorageEventInfo copyAndIncrementRetryCount() {
        Data retryData = new Data(data != null && data.isBinarySync(), getRetryCount() + 1);
        return new StorageEventInfo(eventId, timestamp, type, sha1, sha256, size, retryData);
    }

    /**
     * What the events GC keeps with an event. Its text form is stored in the data column and
     * carried in the event's hints.
     */
    @lombok.Data
    @AllArgsConstructor
    public static class Data {
        private static final String GC_DATA_HINT_PREFIX = "gcData:";

        private boolean binarySync;
        private int retryCount;

        public static Data empty() {
            return new Data(false, 0);
        }

        public String toText() {
            return "binarySync=" + binarySync + ",retryCount=" + retryCount;
        }

        public static Data fromText(String text) {
            Data data = empty();
            for (String field : text.split(",")) {
                String[] nameAndValue = field.split("=", 2);
                switch (nameAndValue[0]) {
                    case "binarySync" -> data.binarySync = Boolean.parseBoolean(nameAndValue[1]);
                    case "retryCount" -> data.retryCount = Integer.parseInt(nameAndValue[1]);
                    default -> throw new IllegalArgumentException("Unknown events GC data field: " + field);
                }
            }
            return data;
        }

        public static String withGCDataHintPrefix(Data data) {
            return GC_DATA_HINT_PREFIX + data.toText();
        }

        /**
         * The data that withGCDataHintPrefix put in the hints, or null when there is none.
         */
        public static Data getEventsGcData(Set<String> hints) {
            return hints.stream()
                    .filter(hint -> hint.startsWith(GC_DATA_HINT_PREFIX))
                    .map(hint -> fromText(hint.substring(GC_DATA_HINT_PREFIX.length())))
                    .findFirst()
                    .orElse(null);
        }
    }
}
