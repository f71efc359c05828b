/*
 * Builds the program's shared parts and shows the main window on the Swing event thread. If a
 * project folder is given as the first command-line argument, it then opens that folder.
 */
package org.cymelix;

import java.io.File;

import javax.swing.SwingUtilities;

import org.cymelix.core.Core;
import org.cymelix.core.glossaries.GlossaryManager;
import org.cymelix.core.matching.TMMatcher;
import org.cymelix.gui.editor.EditorController;
import org.cymelix.gui.exttrans.MachineTranslatePane;
import org.cymelix.gui.main.MainWindow;

/**
 * Starts CymeLix: java -jar cymelix.jar [projectDir].
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // Everything runs inside invokeLater so the Swing objects are created and shown on the
        // event dispatch thread. Only args[0] is read, and the project opens after the window is
        // already visible.
        SwingUtilities.invokeLater(() -> {
            MainWindow window = initCore();
            window.setVisible(true);
            if (args.length > 0) {
                window.openProject(new File(args[0]));
            }
        });
    }

    /** Creates the program's parts in Core; call on the Swing thread. */
    public static MainWindow initCore() {
        // The glossary manager and matcher are in Core before the editor and window are
        // constructed. The window gets the editor directly as well as through Core.
        Core.setGlossaryManager(new GlossaryManager());
        Core.setMatcher(new TMMatcher());
        EditorController editor = new EditorController();
        Core.setEditor(editor);
        MainWindow window = new MainWindow(editor);
        Core.setMainWindow(window);
        Core.setMachineTranslatePane(new MachineTranslatePane());
        return window;
    }
}
