package org.cymelix.core.events;

/**
 * Hears project changes.
 */
public interface IProjectEventListener {
    enum PROJECT_CHANGE_TYPE {
        LOAD, SAVE, COMPILE, CLOSE
    }

    void onProjectChanged(PROJECT_CHANGE_TYPE eventType);
}
