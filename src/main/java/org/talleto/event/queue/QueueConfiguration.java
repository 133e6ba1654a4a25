package org.talleto.event.queue;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.Getter;

/**
 * Tells the queue service which events a consumer takes and who handles them.
 */
@Getter
@Builder
public class QueueConfiguration {
    private final String name;
    private final QueueCursorType cursorType;
    private final boolean enableErrorSupport;
    private final QueueReductionBehaviours reductionBehaviours;
    private final BiConsumer<List<? extends QueueEvent>, Lock> implementor;
}
