/*
 * Minimal item view that exposes only the item's relative path.
 */
package org.talleto.fs;

public interface ItemInfo {
    String getRelPath();
}
