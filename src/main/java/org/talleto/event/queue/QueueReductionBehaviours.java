/*
 * Reduction choices for a queue configuration; None is the only one.
 */
package org.talleto.event.queue;

public enum QueueReductionBehaviours {
    None
}
