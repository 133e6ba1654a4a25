/*
 * Tracks whether an operation failed. Each call to error overwrites the single stored StatusEntry,
 * and isError and getException read that field, so null means no error was recorded.
 */
package org.talleto.api.common;

import lombok.Value;

/**
 * Collects the outcome of an operation; the last error recorded is kept.
 */
public class BasicStatusHolder {
    private StatusEntry lastError;

    public void error(String message, Throwable exception) {
        lastError = new StatusEntry(message, exception);
    }

    public boolean isError() {
        return lastError != null;
    }

    public Throwable getException() {
        // Returns null both when no error was recorded and when the recorded error carried no
        // exception.
        return isError() ? lastError.getException() : null;
    }

    public StatusEntry getLastError() {
        return lastError;
    }

    @Value
    public static class StatusEntry {
        String message;
        Throwable exception;
    }
}
