/*
 * Keeps a static list of project listeners and calls each one, in registration order, when an
 * event such as load, close, save or compile is fired.
 */
package org.cymelix.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cymelix.core.events.IProjectEventListener;
import org.cymelix.util.Log;

/**
 * Tells the registered listeners about project changes.
 */
public final class CoreEvents {
    /**
     * Copy-on-write, so a listener may register while an event is being fired; the running pass
     * keeps iterating its old snapshot.
     */
    private static final List<IProjectEventListener> PROJECT_LISTENERS =
            new CopyOnWriteArrayList<IProjectEventListener>();

    private CoreEvents() {
    }

    public static void registerProjectChangeListener(IProjectEventListener listener) {
        PROJECT_LISTENERS.add(listener);
    }

    /** Calls every listener in the calling thread. */
    public static void fireProjectChange(IProjectEventListener.PROJECT_CHANGE_TYPE eventType) {
        for (IProjectEventListener listener : PROJECT_LISTENERS) {
            try {
                listener.onProjectChanged(eventType);
            } catch (Exception e) {
                // Logged and swallowed so one failing listener does not stop the rest.
                Log.log(e);
            }
        }
    }
}
