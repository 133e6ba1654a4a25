/*
 * Immutable settings for one thread pool, set through the Lombok builder and read through getters;
 * fields the builder leaves unset are null or zero.
 */
package org.talleto.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ThreadPoolConfig {
    private final BlockingQueue<Runnable> queue;
    private final int corePoolSize;
    private final int maxThreads;
    private final String threadNameFormat;
    private final long keepAliveTimeout;
    private final TimeUnit keepAliveTimeoutTimeUnit;
}
