package org.talleto.storage.tx;

/**
 * A resource of a storage session, told when the session commits.
 */
public abstract class SessionResourceAdapter {

    public void beforeCommit() {
        // nothing by default
    }

    public void afterCompletion(boolean commit) {
        // nothing by default
    }
}
