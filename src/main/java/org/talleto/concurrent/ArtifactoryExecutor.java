/*
 * A ThreadPoolExecutor subtype that passes each constructor argument unchanged to the standard
 * pool and adds no behavior of its own; ArtifactoryExecutorFactory builds it from a
 * ThreadPoolConfig.
 */
package org.talleto.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArtifactoryExecutor extends ThreadPoolExecutor {

    public ArtifactoryExecutor(int corePoolSize, int maxThreads, long keepAliveTimeout, TimeUnit unit,
                               BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
        super(corePoolSize, maxThreads, keepAliveTimeout, unit, queue, threadFactory);
    }
}
