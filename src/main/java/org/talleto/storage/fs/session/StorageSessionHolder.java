package org.talleto.storage.fs.session;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.storage.tx.SessionResourceAdapter;

/**
 * Holds the storage session of each thread, made on first use and ended by its commit.
 */
public final class StorageSessionHolder {
    private static final ThreadLocal<StorageSession> SESSION = ThreadLocal.withInitial(StorageSession::new);

    private StorageSessionHolder() {
    }

    public static StorageSession getSession() {
        return SESSION.get();
    }

    public static class StorageSession {
        private final Map<Class<?>, SessionResourceAdapter> resources = new LinkedHashMap<>();

        public <T extends SessionResourceAdapter> T getOrCreateResource(Class<T> type) {
            return type.cast(resources.computeIfAbsent(type, StorageSession::create));
        }

        /**
         * Tells each resource before and after the commit, then the thread has no session.
         */
        public void commit() {
            try {
                resources.values().forEach(SessionResourceAdapter::beforeCommit);
                resources.values().forEach(resource -> resource.afterCompletion(true));
            } finally {
                SESSION.remove();
            }
        }

        private static SessionResourceAdapter create(Class<?> type) {
            try {
                return (SessionResourceAdapter) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create session resource " + type.getName(), e);
            }
        }
    }
}
