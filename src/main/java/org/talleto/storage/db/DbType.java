package org.talleto.storage.db;

/**
 * The databases this build has a driver for.
 */
public enum DbType {
    H2
}
