/*
 * Holds the program's single instances in static fields that Main fills once at start; any code
 * reads them back through the getters. Only the open project changes later: it is set when a
 * project opens and cleared to null when it closes.
 */
package org.cymelix.core;

import org.cymelix.core.data.IProject;
import org.cymelix.core.glossaries.GlossaryManager;
import org.cymelix.core.matching.TMMatcher;
import org.cymelix.gui.editor.EditorController;
import org.cymelix.gui.exttrans.MachineTranslatePane;
import org.cymelix.gui.main.MainWindow;

/**
 * The program's parts, set at start.
 */
public final class Core {
    /**
     * Volatile, so a project set or cleared on one thread is seen by the next getProject call on
     * any other thread.
     */
    private static volatile IProject project;
    private static MainWindow mainWindow;
    private static EditorController editor;
    private static GlossaryManager glossaryManager;
    private static TMMatcher matcher;
    private static MachineTranslatePane machineTranslatePane;

    private Core() {
    }

    /** The open project, or null when none is open. */
    public static IProject getProject() {
        return project;
    }

    /**
     * Called with the new project on open and with null on close, so every caller of getProject
     * must handle null.
     */
    public static void setProject(IProject newProject) {
        project = newProject;
    }

    public static MainWindow getMainWindow() {
        return mainWindow;
    }

    public static void setMainWindow(MainWindow window) {
        mainWindow = window;
    }

    public static EditorController getEditor() {
        return editor;
    }

    public static void setEditor(EditorController newEditor) {
        editor = newEditor;
    }

    public static GlossaryManager getGlossaryManager() {
        return glossaryManager;
    }

    public static void setGlossaryManager(GlossaryManager manager) {
        glossaryManager = manager;
    }

    public static TMMatcher getMatcher() {
        return matcher;
    }

    public static void setMatcher(TMMatcher newMatcher) {
        matcher = newMatcher;
    }

    public static MachineTranslatePane getMachineTranslatePane() {
        return machineTranslatePane;
    }

    public static void setMachineTranslatePane(MachineTranslatePane pane) {
        machineTranslatePane = pane;
    }
}
