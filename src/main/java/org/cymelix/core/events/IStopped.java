package org.cymelix.core.events;

/**
 * Tells a long task whether it must stop.
 */
public interface IStopped {
    boolean isStopped();
}
