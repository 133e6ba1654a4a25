package org.talleto.storage.db.fs.model;

import lombok.Value;

import org.talleto.fs.ItemInfo;
import org.talleto.sapi.fs.VfsItem;

/**
 * A file item as it is now (info) and as it was loaded (originalInfo).
 */
@Value
public class DbMutableFile implements VfsItem {
    ItemInfo info;
    ItemInfo originalInfo;
}
