package org.cymelix.util.gui;

import javax.swing.SwingUtilities;

/**
 * Swing thread helpers.
 */
public final class UIThreadsUtil {
    private UIThreadsUtil() {
    }

    /** Runs at once on the Swing thread, else queues it there. */
    public static void executeInSwingThread(Runnable run) {
        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            SwingUtilities.invokeLater(run);
        }
    }

    public static void mustBeSwingThread() {
        if (!SwingUtilities.isEventDispatchThread()) {
            org.cymelix.util.Log.log(new IllegalStateException("Must be called from the Swing thread"));
        }
    }
}
