package org.talleto.concurrent;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.talleto.api.context.ContextHelper;

public final class ArtifactoryExecutorFactory {

    private ArtifactoryExecutorFactory() {
    }

    /**
     * The context is not used by this build. With allowCoreThreadTimeOut, idle core threads end
     * after the keep-alive, so an idle pool does not keep the program alive.
     */
    public static ArtifactoryExecutor newClassicThreadPool(ThreadPoolConfig config, ContextHelper context,
                                                           boolean allowCoreThreadTimeOut) {
        ArtifactoryExecutor executor = new ArtifactoryExecutor(config.getCorePoolSize(), config.getMaxThreads(),
                config.getKeepAliveTimeout(), config.getKeepAliveTimeoutTimeUnit(), config.getQueue(),
                new BasicThreadFactory.Builder().namingPattern(config.getThreadNameFormat()).build());
        executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return executor;
    }
}
