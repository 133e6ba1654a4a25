/*
 * Supplies queue configurations; QueueTriggeringService matches registrars by override queue name
 * and passes a null repoKey.
 */
package org.talleto.event.queue;

import java.util.List;

public interface QueueConfigurationRegistrar {
    boolean isRepoBaseRegistrar();

    String getOverrideQueueName();

    List<QueueConfiguration> getConfigurations(String repoKey);
}
