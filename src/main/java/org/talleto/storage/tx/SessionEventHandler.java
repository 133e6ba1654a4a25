/*
 * Callbacks for four kinds of item change: creation, update, deletion and property modification.
 */
package org.talleto.storage.tx;

import org.talleto.sapi.fs.VfsItem;

public interface SessionEventHandler {
    void itemCreated(VfsItem item);

    void itemUpdated(VfsItem item);

    void itemDeleted(VfsItem item);

    void propertiesModified(VfsItem item);
}
