/*
 * An item that exposes its ItemInfo; DbMutableFile implements it.
 */
package org.talleto.sapi.fs;

import org.talleto.fs.ItemInfo;

public interface VfsItem {
    ItemInfo getInfo();
}
