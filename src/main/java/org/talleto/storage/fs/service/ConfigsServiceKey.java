/*
 * Keys of the configs table, stored under the constant's name().
 */
package org.talleto.storage.fs.service;

public enum ConfigsServiceKey {
    ARTIFACTORY_GC_ITERATION
}
