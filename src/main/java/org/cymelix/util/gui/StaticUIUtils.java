/*
 * Swing dialog helpers: setEscapeClosable binds Escape, from anywhere in the dialog's window, to
 * an action that sends the same WINDOW_CLOSING event as the close button, so the dialog's default
 * close operation and its window listeners still decide what happens.
 */
package org.cymelix.util.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Swing helpers.
 */
public final class StaticUIUtils {
    private StaticUIUtils() {
    }

    /** Escape closes the dialog as its close button would. */
    @SuppressWarnings("serial")
    public static void setEscapeClosable(final JDialog dialog) {
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        dialog.getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
