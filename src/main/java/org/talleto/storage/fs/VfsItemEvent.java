package org.talleto.storage.fs;

import lombok.Getter;

import org.talleto.sapi.fs.VfsItem;
import org.springframework.context.ApplicationEvent;

/**
 * Published when an item is changed; its source is the item.
 */
@Getter
public class VfsItemEvent extends ApplicationEvent {
    private final Type type;

    public VfsItemEvent(VfsItem item, Type type) {
        super(item);
        this.type = type;
    }

    public enum Type {
        update, delete
    }
}
