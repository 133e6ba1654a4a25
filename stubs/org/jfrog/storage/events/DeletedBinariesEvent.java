// Stand-in for the storage library's event that names the deleted binaries, written from its callers in this module.
package org.jfrog.storage.events;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class DeletedBinariesEvent extends ApplicationEvent {
    private final List<String> sha256s;

    public DeletedBinariesEvent(Object source, List<String> sha256s) {
        super(source);
        this.sha256s = sha256s;
    }
}
